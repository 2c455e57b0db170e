package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * A {@link Runnable} that shows the track info dialog with the title and
 * description of the track only.
 */
final class Podcast24852ShowTrackInfoRunnable implements Runnable {

	/**
	 * The track whose info is shown.
	 */
	final AudioItem item;
	/**
	 * The {@link Activity}.
	 */
	final Podcast24852 owner;

	/**
	 * Create a Runnable that shows the track info.
	 *
	 * @param item
	 *            {@link AudioItem} whose track info is shown.
	 */
	Podcast24852ShowTrackInfoRunnable(final Podcast24852 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Shows the track info dialog.
	 *
	 * @see #owner
	 */
	@Override
	public final void run() {
		// Close the progress dialog
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// prepareTrackInfoDialog runs before the fields are set here, the reverse of
		// TrackInfoLoadedCallback.
		owner.prepareTrackInfoDialog();
		// Only title and description come from the item and every other field is blanked, so no
		// downloaded info is needed.
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		// Show the track info dialog
		owner.showDialog(2);
	}
}
