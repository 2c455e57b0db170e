package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * TrackUrlDownloader listener that keeps the text reported with certain errors and
 * passes received track info on to the Podcast24780.
 */
final class Podcast24780$15 implements TrackUrlDownloader.DownloadListener2 {

	/**
	 * The Podcast24780 instance that created this listener.
	 */
	final Podcast24780 podcast;
	/**
	 * Passed on with the received track info so the podcast knows which item it belongs to.
	 */
	final AudioItem item;

	/**
	 * Creates the listener.
	 *
	 * <p>Sets the readonly fields.</p>
	 *
	 * @param podcast The podcast that created this instance.
	 * @param item The AudioItem the track info is for.
	 */
	Podcast24780$15(Podcast24780 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	/**
	 * Called when an error occurs.
	 *
	 * @param lastBadHtml The text reported with the error.
	 * @param trackUrlDownloaderErrorCode The error code; the text is kept for codes -3 and -1.
	 */
	@Override
	public final void onError(String lastBadHtml, int trackUrlDownloaderErrorCode) {
		// Only codes -3 and -1 keep the text; other codes change nothing, leaving any earlier
		// lastBadHtml in place.
		if(trackUrlDownloaderErrorCode == -3
				|| trackUrlDownloaderErrorCode == -1) {
			podcast.lastBadHtml = lastBadHtml;
		}
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo2 trackInfo2) {
		// Delegates all handling of received info to the podcast.
		podcast.prepareTrackInfo(item, trackInfo2);
	}
}
