/*
 * Passes track info from a download to the podcast for one audio item, and stores the returned
 * HTML on the podcast when the error code is -3 or -1.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class TrackDownloadCallback implements TrackInfoDownloader.DownloadListener2 {

	final Podcast39673 podcast;
	final AudioItem item;
	
	TrackDownloadCallback(Podcast39673 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			podcast.lastBadHtml = html;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 track) {
		podcast.handleTrackInfo(item, track);
	}
}
