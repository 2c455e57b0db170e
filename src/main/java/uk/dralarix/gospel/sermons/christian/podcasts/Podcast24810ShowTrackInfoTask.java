package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Shows track info using only the item's title and description. Artist, album, year and shoutcast
 * are left empty.
 */
final class Podcast24810ShowTrackInfoTask implements Runnable {
	Podcast24810ShowTrackInfoTask(Podcast24810 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	final Podcast24810 activity;
	final AudioItem item;

	@Override
	public final void run() {
		// Dismiss the track info request dialog.
		activity.removeDialog(3);

		activity.clearTrackInfoState();

		// First, prep the dialog.
		activity.prepareTrackInfoDialog();

		// Unlike TrackInfoLoadCallback, the dialog is prepared here before the fields are set.
		activity.trackInfoTitle = item.title;

		// Then populate any text fields
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// Binding must follow all the field assignments above.
		activity.bindTrackInfoViews();

		activity.showingTrackInfo = true;

		// Then display the updated dialog fields.
		activity.showDialog(2);
	}
}
