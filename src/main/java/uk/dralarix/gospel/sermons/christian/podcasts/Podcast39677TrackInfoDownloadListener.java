/*
 * Download listener for one AudioItem: a TrackInfo2 is passed to Podcast39677.showTrackInfo with
 * podcast and item, and a result of -3 or -1 stores the file string in podcast.failedDownloadFile,
 * while other results are ignored.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39677TrackInfoDownloadListener implements Downloader.DownloadListener2 {

    final Podcast39677 podcast;
    final AudioItem item;

    Podcast39677TrackInfoDownloadListener(Podcast39677 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloadResult(String file, int result) {
        if ((result == -3)
                || (result == -1)) {
            podcast.failedDownloadFile = file;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        Podcast39677.showTrackInfo(podcast, item, trackInfo);
    }
}
