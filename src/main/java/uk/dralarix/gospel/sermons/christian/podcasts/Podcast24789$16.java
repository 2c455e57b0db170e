package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24789$16 implements TrackInfoCallback {
	final Podcast24789 podcast;

	final AudioItem audioItem;

	/**
	 * Constructor passes in reference to {@link Podcast24789}.
	 *
	 * @param podcast is a reference to the {@link Podcast24789}.
	 * @param audioItem is the {@link AudioItem} being handled.
	 */
	Podcast24789$16(Podcast24789 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		// Remove the previous dialog
		podcast.removeDialog(3);

		podcast.clearTrackInfo();
		podcast.trackInfoTitle = audioItem.title;
		// With no track info, artist, album and year all become the empty string.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}
		else {
			podcast.trackInfoArtist = ""; //$NON-NLS-1$
			podcast.trackInfoAlbum = podcast.trackInfoArtist;
			podcast.trackInfoYear = podcast.trackInfoArtist;
		}
		podcast.trackInfoShoutcast = ""; //$NON-NLS-1$
		podcast.trackInfoDescription = audioItem.description;

		// Display the track info
		podcast.refreshTrackInfoFields();
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
	}
}
