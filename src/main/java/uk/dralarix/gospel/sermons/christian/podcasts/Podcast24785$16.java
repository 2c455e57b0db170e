/*
 * Fills the activity's track info fields from the item and the looked-up track data, then removes
 * dialog 3 and shows them in dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/** Displays the data of the item when it is determined */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Podcast24785 podcast;
	final AudioItem item;
	
	TrackInfoLoadedCallback(final Podcast24785 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.clearTrackInfoText();
		podcast.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank; title and
		// description come from the item in every case.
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
        podcast.showTrackInfoText();
        podcast.showingTrackInfo = true;
        podcast.clearPositionInfo();
        podcast.showDialog(2);
	}	
}
