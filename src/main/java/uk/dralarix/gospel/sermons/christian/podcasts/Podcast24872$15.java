/*
 * Track info download listener bound to one Podcast24872 and AudioItem; success passes the details
 * to showTrackInfo for that item.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24872$15
implements TrackInfoDownloader.Listener {
    final Podcast24872 this$0;
    final AudioItem val$item;

    Podcast24872$15(Podcast24872 podcast, AudioItem audioItem) {
        this.this$0 = podcast;
        this.val$item = audioItem;
    }

    @Override
    public final void onFailure(String html, int code) {
        // Only failure codes -3 and -1 keep the HTML in lastBadHtml; any other failure is ignored.
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = html;
        }
    }

    @Override
    public final void onSuccess(TrackDetails trackDetails) {
        this.this$0.showTrackInfo(this.val$item, trackDetails);
    }
}
