package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Receives notification of updated track info.
 */
final class Podcast24780$16 implements TrackInfoCallback {

	/**
	 * The Podcast24780 instance that created this callback.
	 */
	final Podcast24780 podcast;
	final AudioItem item;

	/**
	 * Creates the callback.
	 *
	 * <p>Sets the readonly fields.</p>
	 *
	 * @param podcast The podcast that created this instance.
	 * @param item The AudioItem having its track info prepared.
	 */
	Podcast24780$16(Podcast24780 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	/**
	 * Receives notification of updated track info.
	 *
	 * @param trackInfo The track info, or null if there is none.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is dismissed before dialog 2 is shown below.
		podcast.removeDialog(3);
		podcast.hideAd();
		podcast.trackInfoTitle = item.title;
		// Without info the fields are blanked so no earlier track's details remain.
		if(trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// All fields are assigned before the content view is set and refreshed, and the dialog is
		// shown last.
		podcast.setTrackInfoContentView();
		podcast.showingTrackInfo = true;
		podcast.refreshTrackInfoContentView();
		podcast.showDialog(2);
	}
}
