/*
 * Passes downloaded track info for one AudioItem on to Podcast24914, and records the error data
 * for two specific error codes.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24914DownloadListener implements TrackInfoDownloader.DownloadListener {

    private final AudioItem item;
    final Podcast24914 podcast;

    Podcast24914DownloadListener(Podcast24914 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onError(String data, int errorCode) {
        // Only for these two codes is the data kept in lastBadHtml; all other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            podcast.lastBadHtml = data;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        podcast.prepareTrackInfo(item, info);
    }
}
