/*
 * Fills Podcast24810's trackInfo fields from the AudioItem and a loaded TrackInfo. It then binds
 * the views, sets showingTrackInfo, prepares the dialog and opens dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24810TrackInfoLoadCallback implements TrackInfoCallback {
	Podcast24810TrackInfoLoadCallback(Podcast24810 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	final Podcast24810 activity;
	final AudioItem item;

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		// Dismiss the track info request dialog.
		activity.removeDialog(3);

		// Clearing runs before any trackInfo field is written.
		activity.clearTrackInfoState();

		activity.trackInfoTitle = item.title;

		// When info is null, artist, album and year are set to empty strings; title and
		// description come from the item on both paths.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.bindTrackInfoViews();

		activity.showingTrackInfo = true;

		// Then display the updated dialog fields.
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
