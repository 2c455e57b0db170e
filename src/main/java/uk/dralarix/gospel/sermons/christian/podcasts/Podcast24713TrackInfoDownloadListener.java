/*
 * Relays one AudioItem's track-info download to its Podcast24713. Text from selected error
 * statuses lands in lastBadHtml, and a downloaded TrackInfo2 goes with the item to access$2600.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24713TrackInfoDownloadListener
        implements Downloader.DownloadListener2 {

    final Podcast24713 podcast;
    final AudioItem item;

    Podcast24713TrackInfoDownloadListener(Podcast24713 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloadStatus(String html, int status) {
        // keep the downloaded text for the error statuses -3 and -1
        if ((status == -3)
                || (status == -1)
                ) {
            this.podcast.lastBadHtml = html;
        }
    }

    @Override
    public final void onTrackInfoDownloaded(TrackInfo2 trackInfo2) {

        // The item captured at construction is passed along, so the result stays tied to the item
        // that started this download.
        Podcast24713.access$2600(this.podcast, this.item, trackInfo2);
    }
}
