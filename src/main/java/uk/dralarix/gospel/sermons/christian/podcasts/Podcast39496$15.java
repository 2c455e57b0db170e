/*
 * Receives Downloader results for one AudioItem: certain failed results store their message in
 * podcast.lastBadHtml, and a resolved track is passed with the item to Podcast39496.access$2600.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39496$15 implements Downloader.DownloadListener2 {
    final Podcast39496 podcast;
    final AudioItem item;
    Podcast39496$15(Podcast39496 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public void onFilePathReady(String message, int resultCode) {
        // Only result codes -3 and -1 keep the message; any other code is ignored.
        if (    (resultCode == -3) 
                || (resultCode == -1)) {
            podcast.lastBadHtml = message;
        }
    }
    
    @Override
    public void onTrackResolved(TrackInfo2 trackInfo) {
        Podcast39496.access$2600(podcast, item, trackInfo);
    }
}
