/*
 * Links a track-info download for one AudioItem to Podcast24801. Errors -3 and -1 store their html
 * in lastBadHtml, and completion passes the item and TrackInfo2 to Podcast24801.showTrackInfo.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24801TrackInfoDownloadListener implements Downloader.DownloadListener2 {

    final Podcast24801 activity;
    final AudioItem item;

    Podcast24801TrackInfoDownloadListener(Podcast24801 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String html, int error) {
        // Other error values, for example -2, are dropped without touching lastBadHtml.
        if ((error == -3) || (error == -1)) {
            activity.lastBadHtml = html;
        }
    }

    @Override
    public final void onComplete(TrackInfo2 info) {
        Podcast24801.showTrackInfo(activity, item, info);
    }
}
