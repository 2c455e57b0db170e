/*
 * Forwards download events for one audio item to the podcast.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24930TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener2 {
	final AudioItem item;
	final Podcast24930 podcast;

	Podcast24930TrackInfoDownloadListener(Podcast24930 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloadResult(String html, int numAttempts) {
		// The second argument is tested as a code: -3 or -1 stores html in lastBadHtml, and any
		// other value is ignored.
		if (numAttempts == -3 || numAttempts == -1) {
			podcast.lastBadHtml = html;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfoFromBbc) {
		// Passes the item given at construction with the downloaded TrackInfo2 to
		// prepareTrackInfo.
		podcast.prepareTrackInfo(item, trackInfoFromBbc);
	}
}
