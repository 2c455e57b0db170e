/*
 * Handles the result of a track info download: a completed download is passed with its item to
 * Podcast24843.showTrackInfoTask, and errors are only recorded, never shown.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Track info download listener class for Podcast24843
 */
final class Podcast24843TrackInfoDownloadListener implements Downloader.DownloadListener2 {
    final Podcast24843 podcast;
    final AudioItem item;
    Podcast24843TrackInfoDownloadListener(Podcast24843 podcast, AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloadError (String data, int code) {
        // Only codes -3 and -1 keep the returned data in lastBadHtml; any other code is ignored.
        if (code == -3 ||
            code == -1) {
            // For information
            podcast.lastBadHtml = data;
        }
    }

    @Override
    public final void onDownloadComplete (TrackInfo2 ti) {
        Podcast24843.showTrackInfoTask(podcast, item, ti);
    }
}
