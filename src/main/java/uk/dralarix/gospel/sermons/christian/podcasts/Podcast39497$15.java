/*
 * On success, hands the downloaded track info for the captured audio item to
 * podcast.showTrackInfo. On error code -3 or -1, keeps the returned text in podcast.lastBadHtml.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39497$15 implements TrackInfoDownloader.DownloadListener2 {

    Podcast39497$15(Podcast39497 podcast39497, AudioItem audioitem) {
        podcast = podcast39497;
        item = audioitem;
    }

    @Override
    public final void onDownloadError(String s, int i) {
        if (i == -3 || i == -1) {
            podcast.lastBadHtml = s;
        }
    }

    @Override
    public final void onDownloadComplete(TrackInfo2 trackinfo2) {
        podcast.showTrackInfo(item, trackinfo2);
    }

    private final AudioItem item;
    private final Podcast39497 podcast;
}
