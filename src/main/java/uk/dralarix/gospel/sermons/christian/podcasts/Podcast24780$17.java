package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Runnable to display the track info without details.
 */
final class Podcast24780$17 implements Runnable {

	/**
	 * The Podcast24780 instance that created this Runnable.
	 */
	final Podcast24780 podcast;
	final AudioItem item;

	/**
	 * Creates the Runnable.
	 *
	 * <p>Sets the readonly fields.</p>
	 *
	 * @param podcast The podcast that created this instance.
	 * @param item The AudioItem the track info is for.
	 */
	Podcast24780$17(Podcast24780 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	/**
	 * Show the track info.
	 */
	@Override
	public final void run() {
		// Dialog 3 is dismissed before dialog 2 is shown below.
		podcast.removeDialog(3);
		podcast.hideAd();
		podcast.refreshTrackInfoContentView();
		podcast.trackInfoTitle = item.title;
		// Only title and description come from the item; the other fields are blanked so no
		// earlier track's details remain.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.setTrackInfoContentView();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
