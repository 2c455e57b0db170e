/*
 * Forwards download callbacks for one audio item to its Podcast39577 owner: some status messages
 * are stored on it, and track info is passed on for display.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39577DownloadListener implements Downloader.DownloadListener2 {

    final AudioItem item;
    final Podcast39577 outer;

    Podcast39577DownloadListener(Podcast39577 p_outer, AudioItem p_item) {
        outer = p_outer;
        item  = p_item;
    }

    @Override
    public final void onStatus(final String errorMessage, final int code) {
        // Only codes -3 and -1 overwrite lastBadHtml; messages with other codes are dropped.
        if (code == -3 || code == -1) {
            outer.lastBadHtml = errorMessage;
        }
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
        outer.showTrackInfo(item, trackInfo);
    }
}
