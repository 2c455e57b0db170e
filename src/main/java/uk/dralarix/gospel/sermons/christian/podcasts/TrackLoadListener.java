/*
 * Download listener that passes a loaded track's info, together with its AudioItem, to the
 * podcast's showTrackInfo, and records the error message when the code is -1 or -3.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class TrackLoadListener implements DownloadListener2 {
    final Podcast24920 podcast;
    final AudioItem item;

    TrackLoadListener(Podcast24920 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onErrorCode(String msg, int code) {
        // Any other code leaves lastBadHtml as it was.
        if (code == -3 || code == -1)
            podcast.lastBadHtml = msg;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 trackInfo) {
        podcast.showTrackInfo(item, trackInfo);
    }
}
