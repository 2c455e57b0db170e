/*
 * Listener for a Podcast24698 track-info download: for result codes -3 or -1 it keeps the raw
 * response in lastBadHtml, and it passes a parsed TrackInfo2 and the item to showTrackInfo.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24698$15 implements TrackInfoDownloader.DownloadListener2 {
    final Podcast24698 podcast;
    final AudioItem item;

    Podcast24698$15(Podcast24698 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public void onResult(String response, int result) {
        if (result == -3 || result == -1) {
            podcast.lastBadHtml = response;
        }
    }

    @Override
    public void onTrackInfo(TrackInfo2 trackInfo) {
        Podcast24698.showTrackInfo(podcast, item, trackInfo);
    }
}
