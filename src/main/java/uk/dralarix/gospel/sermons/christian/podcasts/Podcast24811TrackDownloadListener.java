/*
 * Links one Podcast24811 and AudioItem to the downloader, sending track info to startTrackInfo and
 * keeping some failure strings.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24811TrackDownloadListener implements TrackInfoDownloader.DownloadListener2 {
    final Podcast24811 podcast;
    final AudioItem item;

    Podcast24811TrackDownloadListener(Podcast24811 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloadResult(String url, int errorCode) {
        // Only these two codes record the URL in lastBadHtml; other codes leave it unchanged.
        if ((errorCode == -3)
                || (errorCode == -1)) {
            podcast.lastBadHtml = url;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 item) {
        // The parameter item shadows the field, so this.item is the AudioItem and item the
        // TrackInfo2.
        podcast.startTrackInfo(this.item, item);
    }
}
