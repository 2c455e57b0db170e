/*
 * Track-info download callback bound to one podcast screen and one audio item: it forwards
 * received info to the screen and, only for error codes -3 and -1, keeps the error message in
 * lastBadHtml.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24907$15 implements TrackInfoFetcher.DownloadListener2 {
    final Podcast24907 podcast;
    final AudioItem item;

    Podcast24907$15(Podcast24907 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.podcast.lastBadHtml = errorMessage;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        this.podcast.onTrackInfoReceived(this.item, trackInfo2);
    }
}
