/*
 * Relays one AudioItem's track-info download to Podcast24832: text for errors -3 and -1 is stored
 * in lastBadHtml, and a TrackInfo2 goes with the item to Podcast24832.showTrackInfo.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24832TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {
    final Podcast24832 podcast;
    final AudioItem item;

    Podcast24832TrackInfoDownloadListener(Podcast24832 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onError(String info, int err) {
        // Other error values, for example -2, leave lastBadHtml as it was.
        if (err == -3
                        || err == -1) {
            podcast.lastBadHtml = info;
        }
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
        Podcast24832.showTrackInfo(podcast, item, trackInfo);
    }
}
