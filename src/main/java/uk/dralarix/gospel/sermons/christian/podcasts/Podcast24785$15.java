package uk.dralarix.gospel.sermons.christian.podcasts;

/** Passes downloaded track data to the activity and keeps the page text on errors -1 and -3 */
final class TrackInfoDownloadListener implements Downloader.DownloadListener2 {
	final Podcast24785 podcast;
	final AudioItem item;

	TrackInfoDownloadListener(final Podcast24785 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloaded(final TrackInfo2 trackInfo) {
		podcast.onTrackInfoDownloaded(item, trackInfo);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		// Any other error code is ignored, leaving lastBadHtml as it was.
		if (errorCode == -3 || errorCode == -1) {
			podcast.lastBadHtml = html;
		}
	}
}
