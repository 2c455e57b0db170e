/*
 * Receives the result of a track info download for one audio item. A successful result goes to the
 * podcast's showTrackInfo for that item, and error codes -3 and -1 store the offending line in the
 * podcast's lastBadHtml.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class DownloadInfoListener implements TrackInfoDownloader.DownloadListener2 {

    final Podcast24839 podcast;
    /** Holds the audio item. */
    final AudioItem item;

    DownloadInfoListener(final Podcast24839 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onError(final String badline, final int errorCode) {
        if (errorCode == -3 ||
            errorCode == -1) {
            podcast.lastBadHtml = badline;
        }
    }

    @Override
    public final void onTrackInfoDownloaded(TrackInfo2 trackInfo2) {
        podcast.showTrackInfo(item, trackInfo2);
    }
}
