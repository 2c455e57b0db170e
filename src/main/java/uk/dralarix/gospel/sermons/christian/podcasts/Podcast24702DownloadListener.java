/*
 * Forwards download callbacks for one audio item to its Podcast24702 activity. Track info goes to
 * showTrackInfo, and the message of certain errors is kept in lastBadHtml.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24702DownloadListener implements Downloader.DownloadListener2 {
    final Podcast24702 podcast;

    final AudioItem    item;

    Podcast24702DownloadListener(Podcast24702 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onError(String message, int status) {
        // Only statuses -3 and -1 keep the message. All other errors are ignored.
        if (status == -3 || status == -1) {
            podcast.lastBadHtml = message;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        podcast.showTrackInfo(item, trackInfo);
    }
}
