package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Passes the downloaded track info of an audio item to the activity and
 * remembers the message of a failed download.
 */
final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener2 {

    private final Podcast24921 activity;
    private final AudioItem item;

    TrackInfoDownloadListener(Podcast24921 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo2 trackInfo) {
        activity.onTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message. Any other error code is ignored.
        if (code == -3 || code == -1) {
            activity.lastBadHtml = message;
        }
    }
}
