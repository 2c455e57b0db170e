/*
 * Runs when track details arrive for an item: it dismisses dialog 3, fills the activity's track
 * fields from the result and the item, then shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24787$16 implements TrackInfoCallback {
	final Podcast24787 podcast;
	final AudioItem item;

	Podcast24787$16(Podcast24787 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		podcast.removeDialog(3); // wait dialog
		podcast.clearTrackInfoView();
		podcast.trackTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty so values
		// from an earlier track don't remain.
		if (ti != null) {
			podcast.trackArtist = ti.artist;
			podcast.trackAlbum = ti.album;
			podcast.trackYear = ti.year;
		} else {
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
		}
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		podcast.updateTrackInfoView();
		podcast.showingTrackInfo = true;
		podcast.clearAdAnchors();
		podcast.showDialog(2); // track info dialog
	}

}
