/*
 * Listener for the result of a track info download for one AudioItem. On success it hands the
 * owner, the item and the result to access$2600. On failure it stores the returned html in
 * owner.lastBadHtml, but only for status codes -3 and -1.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24876$15 implements TrackInfoDownloader.DownloadListener2 {
    final AudioItem item;
    final Podcast24876 owner;

    Podcast24876$15(Podcast24876 podcast24876, AudioItem audioItem) {
        this.owner = podcast24876;
        this.item = audioItem;
    }

    @Override
    public final void onDownloadFailed(String html, int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
            this.owner.lastBadHtml = html;
        }
    }

    @Override
    public final void onTrackInfoDownloaded(TrackInfo2 trackInfo2) {
        Podcast24876.access$2600(this.owner, this.item, trackInfo2);
    }
}
