package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Displays the track info pop-up dialog without track metadata.
 */
final class DisplayTrackInfo implements Runnable {

	/** The activity showing the track info. */
	private final Podcast39684 activity;

	/** The item for which track info is to be displayed. */
	private final AudioItem item;

	/**
	 * Instantiates an object used for displaying the track info pop-up dialog.
	 * 
	 * @param activity
	 *            The activity showing the track info.
	 * @param item
	 *            The item for which track info is to be displayed.
	 */
	DisplayTrackInfo(final Podcast39684 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.removeTrackInfoDialog();
		// Saved before the fields below are overwritten.
		activity.saveTimesPlayedTrackInfo();
		activity.trackInfoTitle = item.title;
		// No metadata on this path, so these are blanked.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.updateTimesPlayedTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
