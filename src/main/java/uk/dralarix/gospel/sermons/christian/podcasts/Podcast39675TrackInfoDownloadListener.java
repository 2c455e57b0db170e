/*
 * Download listener for one AudioItem: a TrackInfo2 is passed with the item to
 * podcast.showTrackInfo, and an error stores its html in podcast.lastBadHtml, while other error
 * codes are dropped.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39675TrackInfoDownloadListener implements Downloader.DownloadListener2 {
	private final Podcast39675 podcast;
	private final AudioItem item;
	
	Podcast39675TrackInfoDownloadListener(final Podcast39675 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onError(String html, int errorCode) {
		// only these two error codes keep the returned page
		if (errorCode == -3
				|| errorCode == -1) {
			podcast.lastBadHtml = html;
		}
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo2 i) {
		podcast.showTrackInfo(item, i);
	}
}
