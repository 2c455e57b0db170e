/*
 * Download listener bound to one Podcast39539 and one AudioItem: a result is passed on with that
 * item, and some track errors keep the page text on the outer object.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39539$15
implements Downloader.DownloadListener2 {

    final Podcast39539 this$0;
    final AudioItem val$item;

    Podcast39539$15(Podcast39539 podcast39539, final AudioItem audioItem) {
        this$0 = podcast39539;
        val$item = audioItem;

    }

    @Override
    public final void onDownloadResult(TrackInfo2 trackInfo2) {
        // The item captured at construction goes along with the result, so
        // Podcast39539.access$2600 knows which item the download was for.
        Podcast39539.access$2600(this$0, val$item, trackInfo2);
    }

    @Override
    public final void onTrackError(String badHtml, int errorCode) {
        // Only codes -3 and -1 store the HTML in lastBadHtml; other codes are dropped and the
        // previous value stays.
        if(errorCode == -3 || errorCode == -1)
            this$0.lastBadHtml = badHtml;
    }

}
