/*
 * Relays the outcome of a track info download for one fixed item to a Podcast39668 screen. A page
 * or download failure records the failing uri in the screen's lastBadHtml field. A successful
 * result goes to the screen's showTrackInfo together with the item it was requested for.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Download listener bound to a podcast and one item.
 */
final class Podcast39668DownloadListener implements Downloader.DownloadListener2 {
    final Podcast39668 podcast;
    final AudioItem item;
    Podcast39668DownloadListener(final Podcast39668 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    @Override
    public final void onError(final String uri, final int errorCode) {
        // Only ERROR_PAGE (-3) and ERROR_DOWNLOAD (-1) store the uri as lastBadHtml. Other codes are ignored.
        if (errorCode == Downloader.ERROR_PAGE || errorCode == Downloader.ERROR_DOWNLOAD) this.podcast.lastBadHtml = uri;
    }
    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
        // Hands the downloaded info back together with the item it was fetched for.
        this.podcast.showTrackInfo(this.item, trackInfo);
    }
}
