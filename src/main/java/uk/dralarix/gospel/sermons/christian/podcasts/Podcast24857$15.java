/*
 * Hands a track-info download result for one AudioItem to Podcast24857.showTrackInfo. A failure
 * with reason -3 or -1 keeps its message in lastBadHtml, and other reasons are ignored.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24857$15 implements Downloader.DownloadListener2 {
    final Podcast24857 podcast;
    final AudioItem item;

    Podcast24857$15(Podcast24857 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onFailure(String errorMessage, int reason) {
        if (reason == -3 || reason == -1) {
            podcast.lastBadHtml = errorMessage;
        }
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        podcast.showTrackInfo(item, info);
    }
}
