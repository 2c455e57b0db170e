package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Download listener that prepares the track info of an audio item.
 */
final class PrepareDownloadListener implements Downloader.DownloadListener2 {
    final Podcast24912 podcast;
    final AudioItem item;

    PrepareDownloadListener(Podcast24912 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Method onDownloadError.
     * @param msg String
     * @param errorCode int
     *
     * @see Downloader.DownloadListener2#onDownloadError(String, int)
     */
    @Override
    public final void onDownloadError(String msg, int errorCode) {
        // Only codes -3 and -1 store the message. Any other code leaves downloadError unchanged.
        if (errorCode == -3
                || errorCode == -1) {
            podcast.downloadError = msg;
        }
    }

    /**
     * Method onDownloadComplete.
     * @param rem RemotePlaylistItem
     *
     * @see Downloader.DownloadListener2#onDownloadComplete(RemotePlaylistItem)
     */
    @Override
    public final void onDownloadComplete(RemotePlaylistItem rem) {
        // Uses the item captured when this listener was created, not the downloaded entry.
        podcast.prepareTrackInfo(item, rem);
    }
}
