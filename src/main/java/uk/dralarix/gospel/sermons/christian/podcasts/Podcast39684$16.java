package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Displays the track info pop-up dialog with the retrieved track info.
 */
final class TrackInfoCallback_DisplayTrackInfo implements TrackInfoCallback {

	/** The activity showing the track info. */
	private final Podcast39684 activity;

	/** The item for which track info is to be displayed. */
	private final AudioItem item;

	/**
	 * Instantiates a callback object used for displaying the track info pop-up dialog.
	 * 
	 * @param activity
	 *            The activity showing the track info.
	 * @param item
	 *            The item for which track info is to be displayed.
	 */
	TrackInfoCallback_DisplayTrackInfo(final Podcast39684 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 and the old track info dialog are removed first, so dialog 2 is rebuilt from
		// the new field values.
		activity.removeDialog(3);
		activity.removeTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		// When there is no track info, the fields are set to empty strings rather than null.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always blank on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.updateTimesPlayedTrackInfo();
		activity.showingTrackInfo = true;
		// Saved after showingTrackInfo is set. DisplayTrackInfo saves before setting its fields.
		activity.saveTimesPlayedTrackInfo();
		activity.showDialog(2);
	}
}
