/*
 * Download listener tied to one Podcast24837 and one AudioItem: it passes track info for that item
 * to showTrackInfo, and it keeps the text from onStatus as lastBadHtml.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24837$15 implements Downloader.DownloadListener2 {
    final Podcast24837 this$0;
    final AudioItem val$item;

    Podcast24837$15(final Podcast24837 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onStatus(final String lastBadHtml, final int n) {
        // Only codes -3 and -1 store the text; any other code leaves the earlier lastBadHtml in
        // place.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo2) {
        this.this$0.showTrackInfo(this.val$item, trackInfo2);
    }
}
