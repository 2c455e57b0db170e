/*
 * Receives download callbacks for one Podcast24772 and AudioItem. Failed results store the
 * returned body on the podcast. Received track info is handed on, together with the item, to
 * Podcast24772.access$2600.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import uk.dralarix.gospel.sermons.christian.podcasts.Downloader.DownloadListener2;

final class TrackDownloadListener implements DownloadListener2
{	    	
	final AudioItem item;
	final Podcast24772 podcast;

	TrackDownloadListener(Podcast24772 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onResult(String body, int result) {
		switch (result) {
			// Result codes -1 and -3 are handled the same way. Any other code leaves lastBadHtml
			// unchanged, so it keeps the body from the latest -1 or -3 result.
			case -1: {
				this.podcast.lastBadHtml = body;
				break;
			}
			case -3: {
				this.podcast.lastBadHtml = body;
				break;
			}
			default: {
				break;
			}
		}
}

	@Override
	public final void onTrackInfoReceived(TrackInfo2 trackInfo2) {
		
		Podcast24772.access$2600(this.podcast, this.item, trackInfo2);
}
}
