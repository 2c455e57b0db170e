/*
 * Completes a track-info lookup for one audio item. It removes dialog 3, clears the state, and
 * fills the fields from the item and the optional TrackInfo. It refreshes them, sets
 * showingTrackInfo and prepares the dialog before showing dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24930TrackInfoLoadedCallback implements TrackInfoCallback {
	final AudioItem item;
	final Podcast24930 podcast;

	Podcast24930TrackInfoLoadedCallback(Podcast24930 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		podcast.clearTrackInfoState();
		podcast.trackInfoTitle = item.title;
		// A null trackInfo gives empty artist, album and year. For example, item T with no result
		// shows title T and the item's description.
		if (trackInfo != null) {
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
		podcast.refreshTrackInfo();
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
	}
}
