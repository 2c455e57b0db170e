/*
 * Listens for a track info download for one audio item: success hands the track to the owning
 * Podcast24819, and only certain errors keep the returned text.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

    final class Podcast24819$15 implements TrackInfoDownloader.DownloadListener2 {
final Podcast24819 outer;
    final AudioItem item;

    Podcast24819$15(Podcast24819 podcast, AudioItem audioItem) {
        outer = podcast;
        item = audioItem;
    }

    @Override
    public final void onError(String json, int httpStatus) {
        // Only codes -3 and -1 store the text in lastBadHtml; any other error is ignored.
        if ((httpStatus == -3) || (httpStatus == -1)) {
            outer.lastBadHtml = json;
        }
    }
    @Override
    public final void onSuccess(TrackInfo2 track) {
        Podcast24819.access$2600(outer, item, track);
    }
}
