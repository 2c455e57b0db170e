/*
 * Receives the result of a track-info download for one audio item on behalf of its Podcast24909
 * screen, saving the error message on failure and passing the item and details to access$2600 on
 * success.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24909$15 implements TrackInfoDownloader.DownloadListener2 {
    final AudioItem val$item;
    final Podcast24909 this$0;

    Podcast24909$15(Podcast24909 podcast, AudioItem audioItem) {
        this.this$0 = podcast;
        this.val$item = audioItem;
    }

    @Override
    public final void onError(String errmsg, int statusCode) {
        // Only codes -3 and -1 store the message in lastBadHtml; any other code leaves it as it
        // was.
        if (statusCode == -3) {
            this$0.lastBadHtml = errmsg;
        } else if (statusCode == -1) {
            this$0.lastBadHtml = errmsg;
        }
    }

    @Override
    public final void onSuccess(TrackInfo2 details) {
        Podcast24909.access$2600(this$0, this.val$item, details);
    }
}
