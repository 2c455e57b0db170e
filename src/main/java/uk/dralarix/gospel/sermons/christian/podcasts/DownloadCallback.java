/*
 * Passes a download's results back to the Podcast24874 activity: failure codes -3 and -1 store the
 * failing URL in lastBadHtml, and received track data goes to showTrackInfo with the item given at
 * construction.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class DownloadCallback implements Downloader.DownloadListener2 {

    private final Podcast24874 outer;
    private final AudioItem item;

    DownloadCallback(Podcast24874 podcast24874, AudioItem audioItem) {
        outer = podcast24874;
        item = audioItem;
    }


    @Override
    public final void onFailure(String url, int i) {
        if (i == -3 || i == -1) {
            outer.lastBadHtml = url;
        }
    }

    @Override
    public final void onDataReceived(TrackInfo2 trackInfo2) {
        Podcast24874.showTrackInfo(outer, item, trackInfo2);
    }
}
