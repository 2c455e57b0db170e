/*
 * Receives download callbacks for one AudioItem: error codes -3 and -1 store the returned HTML in
 * the outer object's lastBadHtml, other codes are ignored, and ready track info is passed with the
 * item to showTrackInfo.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24941$15 implements Downloader.DownloadListener2 {

    final Podcast24941 outer;

    final AudioItem item;

    Podcast24941$15(final Podcast24941 this$,
                final AudioItem val$item) {
        this.outer = this$;
        this.item = val$item;
    }

    @Override public final void onDownloadError(final String html,
            final int error) {
        if (error == -3
                || error == -1) {
            outer.lastBadHtml = html;
        }
    }

    @Override public final void onInfoReady(final TrackInfo2 trackInfo2) {
        outer.showTrackInfo(item, trackInfo2);
    }
}
