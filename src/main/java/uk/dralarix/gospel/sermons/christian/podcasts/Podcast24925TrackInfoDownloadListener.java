package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Handles a ready or error event when downloading track info
 */

final class Podcast24925TrackInfoDownloadListener implements Downloader.DownloadListener2
{

    final Podcast24925 podcast;
    final AudioItem item;

    Podcast24925TrackInfoDownloadListener(Podcast24925 activity,
                              AudioItem item) {
        this.podcast = activity;
        this.item = item;
   }

    /**
     * Handles an error downloading track info
     *
     * Records the data received for the status codes -3 and -1
     *
     * @param trackHtml data received with the error
     * @param status code of the error encountered
     */
    @Override
    public final void onDownloadError(String trackHtml, int status) {
        // Only status codes -3 and -1 store the received HTML on podcast.lastBadHtml. Other codes
        // leave the previous value in place.
        switch (status) {
            case -3:
            case -1:
                this.podcast.lastBadHtml = trackHtml;
                break;
            default:
                break;
        }
   }

    /**
     * Passes the downloaded {@link TrackInfo2} on to be prepared for display
     *
     * @param trackInfo that completed downloading
     */

    @Override
    public final void onDownloadComplete(TrackInfo2 trackInfo) {
        this.podcast.prepareTrackInfo(item, trackInfo);
    }
}
