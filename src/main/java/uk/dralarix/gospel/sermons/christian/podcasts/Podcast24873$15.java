/*
 * Download listener tied to one Podcast24873 and AudioItem; a success hands the item and its
 * TrackInfo2 to Podcast24873.access$2600.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24873$15 implements Downloader.DownloadListener2 {
    
    Podcast24873$15(final Podcast24873 paramPodcast24873,
            final AudioItem paramAudioItem) {
        podcast = paramPodcast24873;
        item = paramAudioItem;
    }
    
    @Override
    public final void onError(final String html, final int errorNumber) {
        // Only error numbers -3 and -1 keep the HTML in lastBadHtml; any other error leaves the
        // earlier value unchanged.
        if (errorNumber == -3 || errorNumber == -1) {
            podcast.lastBadHtml = html;
        }
    }
    
    @Override
    public final void onSuccess(final TrackInfo2 trackInfo2) {
        Podcast24873.access$2600(podcast, item, trackInfo2);
    }
    
    private final Podcast24873 podcast;
    private final AudioItem item;
    
}
