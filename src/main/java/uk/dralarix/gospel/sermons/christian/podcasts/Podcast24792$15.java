package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Holds the activity and item so that downloaded track info is shown for the item it was requested
 * for.
 */
final class Podcast24792$15 implements Downloader.DownloadListener2 {

	/**
	 * Enclosing activity.
	 */
	final Podcast24792 podcast;

	/**
	 * {@code AudioItem} the track data refer to.
	 */
	final AudioItem item;

	Podcast24792$15(
			Podcast24792 podcast,
			AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	/**
	 * Stows the returned HTML in the activity on status -3 or -1.
	 */
	@Override
	public final void onDownloadStatus(String html, int status) {
		// Any other status leaves lastBadHtml unchanged.
		if(status == -3 || status == -1)
			podcast.lastBadHtml = html;
	}

	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 info) {
		Podcast24792.showTrackInfo(podcast, item, info);
	}

}
