/*
 * Receives looked-up track info for one AudioItem and shows it in the track info dialog in place
 * of the retrieval progress dialog; title and description always come from the item.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24710TrackInfoCallback implements TrackInfoCallback {

	final Podcast24710 podcast;
	final AudioItem item;

	Podcast24710TrackInfoCallback(Podcast24710 podcast, AudioItem item) { this.podcast = podcast; this.item = item; }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		// Dialog ids: 3 is the retrieval progress dialog, 2 the track info dialog.
		podcast.removeDialog(3);
		podcast.clearTrackInfo();

		podcast.trackInfoTitle = item.title;
		// A null trackInfo gives empty strings rather than null for artist, album and year, so the
		// dialog still opens with just the title and description.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}
		else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoViews();

		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoView();
		podcast.showDialog(2);
	}
}
