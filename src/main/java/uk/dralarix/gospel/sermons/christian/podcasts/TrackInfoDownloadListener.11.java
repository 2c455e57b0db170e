package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Used by {@link Podcast24809} to display track information. It keeps the HTML for some result
 * codes and schedules track info to be displayed to the user.
 */
final class TrackInfoDownloadListener implements HttpTrackInfoDownloader.DownloadListener2 {

    /**
     * Receives lastBadHtml and the parsed track info.
     */
    final Podcast24809 podcast;

    final AudioItem item;

    TrackInfoDownloadListener(final Podcast24809 aPodcast, final AudioItem aItem) {
        this.podcast = aPodcast;
        this.item = aItem;
    }

    @Override
    public final void onDownloadStatus(final String html, final int code) {
        // Only codes -3 and -1 keep their HTML. Every other code is ignored.
        if (code == -3 || code == -1) {
            podcast.lastBadHtml = html;
        }
    }

    @Override
    public final void onTrackInfoParsed(final TrackInfo2 trackInfo) {
        // Display is left to Podcast24809, which decides when to show the info.
        podcast.scheduleTrackInfo(item, trackInfo);
    }
}
