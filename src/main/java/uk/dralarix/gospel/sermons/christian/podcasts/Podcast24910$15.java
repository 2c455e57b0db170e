/*
 * Hands a fetched track info tag for an item back to the podcast through access$2600; on an error
 * with response code -3 or -1 it stores the URL in the podcast's lastBadHtml and ignores every
 * other code.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Receives the result of fetching the track info of an item.
 */
final class Podcast24910$15 implements Downloader.DownloadListener2 {
    final Podcast24910 podcast;
    final AudioItem item;

    Podcast24910$15(Podcast24910 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onError(String url, int responseCode) {
        if(responseCode == -3 || responseCode == -1) {
            podcast.lastBadHtml = url;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 tag) {
        Podcast24910.access$2600(podcast, item, tag);
    }

}
