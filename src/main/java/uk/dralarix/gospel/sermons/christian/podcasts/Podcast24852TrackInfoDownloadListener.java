package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * A {@link Downloader.DownloadListener2} that shows the track info once it
 * has been downloaded.
 */
final class Podcast24852TrackInfoDownloadListener implements Downloader.DownloadListener2 {

	/**
	 * The track whose info is requested.
	 */
	final AudioItem item;
	/**
	 * The activity that shows the track info.
	 */
	final Podcast24852 owner;

	/**
	 * @param item
	 *            {@link AudioItem} whose track info is requested.
	 */
	Podcast24852TrackInfoDownloadListener(final Podcast24852 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Called when the track info could not be downloaded.
	 */
	@Override
	public final void onError(String sourceHtml, int resultCode) {
		// Remember the response source for result codes -3 and -1.
		if ((resultCode == -3) || 
				(resultCode == -1)) {
			// Any other result code leaves lastBadHtml unchanged, and nothing is shown to the user
			// from here.
			owner.lastBadHtml = sourceHtml;
		}
	}

	/**
	 * Called when the track info has been downloaded.
	 */
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		// The dialog is for the item given at construction, whichever track is current by the time
		// the info arrives.
		owner.showTrackInfoDialog(item, trackInfo);

	}

}
