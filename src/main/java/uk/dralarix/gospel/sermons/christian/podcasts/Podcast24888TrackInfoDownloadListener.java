/*
 * Forwards the download events for a single audio item to the owner.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24888TrackInfoDownloadListener implements Downloader.DownloadListener2 {
    private final Podcast24888 owner;
    private final AudioItem item;

    Podcast24888TrackInfoDownloadListener(Podcast24888 owner, AudioItem item) { 
    	this.owner = owner;
    	this.item = item;
    }
    
    @Override
    public final void onResult(String result, int code) {
        // Codes -3 and -1 keep the result text in lastBadHtml; other codes do nothing.
        if (code == -3 || code == -1) {
            owner.lastBadHtml = result;
        }
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
    	// Passes the item stored at construction along with the downloaded TrackInfo2.
    	owner.onTrackInfoDownloaded(item, trackInfo);
    }
}
