/*
 * Download listener for one AudioItem. For two error states it keeps the returned page on the
 * Podcast24862 instance, and it passes the item's track info on to Podcast24862.access$2600.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24862$15 implements Downloader.DownloadListener2 {
    final Podcast24862 podcast;
    final AudioItem item;

    Podcast24862$15(Podcast24862 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStatus(String html, int state) {
        // Keep the page returned with one of these error states
        switch (state) {
            // Any other state value is ignored.
            case -3:
            case -1:
                // Replaces any page kept from an earlier call.
                podcast.lastBadHtml = html;
                break;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        Podcast24862.access$2600(podcast, item, info);
    }
}
