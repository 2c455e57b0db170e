/*
 * Ties a TrackInfoDownloader to one Podcast24786 and AudioItem. onError keeps data for two error
 * states in lastBadHtml, and onTrackInfo forwards the item and TrackInfo2 to
 * Podcast24786.showTrackInfo.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24786TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener2 {

    private final Podcast24786 podcast;

    private final AudioItem item;

    Podcast24786TrackInfoDownloadListener(Podcast24786 podcast, AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onError(String data, int errorState) {
        // Any errorState without a case, such as -2 or 0, falls through the switch and changes
        // nothing.
        switch (errorState) {
            // Keep the data for these two error states
            case -3:
            case -1: {
                podcast.lastBadHtml = data;
            }
            break;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        Podcast24786.showTrackInfo(podcast, item, info);
    }
}
