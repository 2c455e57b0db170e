package uk.dralarix.gospel.sermons.christian.podcasts;

// Listener for the download of the track information of an audio item
final class Podcast24863$15 implements Downloader.DownloadListener2 {
    /**
     * Both callbacks act on the item that was current when the download was started, not on
     * whatever item is current when they fire.
     */
    private final Podcast24863 podcast;
    private final AudioItem item;

    Podcast24863$15(final Podcast24863 podcast, final AudioItem currAudioItem) {
        this.podcast = podcast;
        item = currAudioItem;
    }

    @Override
    public final void onResponse(final String response, final int responseCode) {
        // Keep the response for the error codes -3 and -1
        if (responseCode == -3 || responseCode == -1) {
            // Other codes leave lastBadHtml untouched, so it keeps the last response received with
            // -3 or -1.
            podcast.lastBadHtml = response;
        }
    }

    @Override
    public final void onTrackInfoDownloaded(final TrackInfo2 trackInfo2) {
        podcast.processTrackInfo(item, trackInfo2);
    }
}
