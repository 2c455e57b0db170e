package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * A {@link TrackInfoCallback} that shows the track info dialog once the
 * track info has been loaded.
 */
final class Podcast24852TrackInfoLoadedCallback implements
TrackInfoCallback {

	/**
	 * The track whose info is shown.
	 */
	final AudioItem item;
	/**
	 * The activity that shows the track info.
	 */
	final Podcast24852 owner;

	Podcast24852TrackInfoLoadedCallback(final Podcast24852 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Close the progress dialog
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and year blank. Title and
		// description always come from the item.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		// Unlike ShowTrackInfoRunnable, the dialog is prepared only after all fields are set.
		owner.prepareTrackInfoDialog();
		// Show the track info dialog
		owner.showDialog(2);
	}

}
