/*
 * Receives the download events for a single audio item and passes them on to the podcast that
 * created the listener.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24885TrackDownloadListener implements Downloader.DownloadListener2 {

    private final AudioItem item;

    private final Podcast24885 podcast;

    public Podcast24885TrackDownloadListener(Podcast24885 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStatus(String sBadHtml, int statusCode) {
        // Only codes -3 and -1 store the text in lastBadHtml; any other code leaves the value
        // already there.
        if (statusCode == -3
                || statusCode == -1) {
            podcast.lastBadHtml = sBadHtml;
        }
    }

    @Override
    public final void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
        // Pairs the downloaded TrackInfo2 with the item given at construction.
        podcast.showDownloadedTrackInfo(item, trackInfo);
    }

}
