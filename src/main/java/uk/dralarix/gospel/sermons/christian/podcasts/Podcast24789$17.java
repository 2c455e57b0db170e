package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24789$17 implements Runnable {
	final Podcast24789 podcast;

	final AudioItem audioItem;

	/**
	 * Constructor passes in reference to {@link Podcast24789}.
	 *
	 * @param podcast is a reference to the {@link Podcast24789}.
	 * @param audioItem is the {@link AudioItem} being handled.
	 */
	Podcast24789$17(Podcast24789 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		// Remove the previous dialog
		podcast.removeDialog(3);

		podcast.clearTrackInfo();
		podcast.prepareTrackInfoDialog();
		podcast.trackInfoTitle = audioItem.title;
		// Only title and description come from the item; every other field is blanked.
		podcast.trackInfoArtist = ""; //$NON-NLS-1$
		podcast.trackInfoAlbum = podcast.trackInfoArtist;
		podcast.trackInfoYear = podcast.trackInfoArtist;
		podcast.trackInfoShoutcast = podcast.trackInfoArtist;
		podcast.trackInfoDescription = audioItem.description;

		// Display the track info
		podcast.refreshTrackInfoFields();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
