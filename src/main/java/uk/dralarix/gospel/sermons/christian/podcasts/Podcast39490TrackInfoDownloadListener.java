/*
 * Listener for a track-info download about one AudioItem: a TrackInfo2 is passed with podcast and
 * item to Podcast39490.access$2600, and any status other than -3 or -1 leaves podcast.failedFile
 * unchanged.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

// DownloadListener2 implementation for TrackInfo2 objects.
final class Podcast39490TrackInfoDownloadListener implements DownloadListener2 {
                Podcast39490 podcast;
                AudioItem item;

    Podcast39490TrackInfoDownloadListener(Podcast39490 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloadStatus(String filename, int status) {
        // Status codes -3 and -1 remember the file name.
        if (status == -3 || status == -1) {
            podcast.failedFile = filename;
        }
    }

    @Override
    public final void onDownloaded(TrackInfo2 info) {
        Podcast39490.access$2600(podcast, item, info);
    }
}
