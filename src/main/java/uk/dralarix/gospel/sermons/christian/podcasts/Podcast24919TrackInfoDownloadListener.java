/*
 * Forwards download events for one audio item to the podcast.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24919TrackInfoDownloadListener implements Downloader.DownloadListener2 {

	final Podcast24919 podcast;
	final AudioItem item;

	Podcast24919TrackInfoDownloadListener(Podcast24919 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onError(String html, int error) {
		// Only -3 and -1 store the html in lastBadHtml; other codes are ignored.
		if ((error == -3) || (error == -1)) {
			podcast.lastBadHtml = html;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 ti) {
		// Passes the podcast, the stored item and the downloaded TrackInfo2 to access$2600.
		Podcast24919.access$2600(podcast, item, ti);
	}
}
