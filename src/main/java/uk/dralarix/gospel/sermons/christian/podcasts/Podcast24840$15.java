/*
 * Forwards download callbacks for one audio item to its Podcast24840 screen: downloaded track info
 * goes to onTrackInfoDownloaded together with the item.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class TrackInfoDownloadListener implements Downloader.DownloadListener2 {
    
	final Podcast24840 podcast;
	
	final AudioItem item;

	TrackInfoDownloadListener(Podcast24840 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onStatus(String badHtml, int aStatus) {
		// Only statuses -3 and -1 keep the returned HTML on the screen; any other status is
		// ignored.
		if (aStatus == -3 || aStatus == -1) {
		    podcast.lastBadHtml = badHtml;
		}
	}

	@Override
	public final void onDownloaded(TrackInfo2 trackInfo2) {
		podcast.onTrackInfoDownloaded(item, trackInfo2);
	}
}
