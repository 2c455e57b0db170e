/*
 * Relays one AudioItem's track-info download to Podcast24806: the downloaded TrackInfo2 goes to
 * access$2600, and text from two status ids is stored in lastBadHtml.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

// Passes downloaded track info on to the activity
final class Podcast24806TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener2 {
    final AudioItem item;
    final Podcast24806 podcast;

    Podcast24806TrackInfoDownloadListener(Podcast24806 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfoDownloaded(TrackInfo2 trackInfo) {

        Podcast24806.access$2600(this.podcast, this.item, trackInfo);
    }

    @Override
    public final void onDownloadStatus(String hmtl, int id) {
        // Only ids -3 and -1 record the text; any other id, such as 0, leaves lastBadHtml as it
        // was.
        if (id == -3 || id == -1) {
            podcast.lastBadHtml = hmtl;
        }
    }
}
