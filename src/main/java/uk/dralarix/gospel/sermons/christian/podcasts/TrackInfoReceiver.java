/*
 * Receives the result of a track-info lookup and shows it. Title and description come from the
 * AudioItem, and artist, album and year come from the TrackInfo, or are blanked when the callback
 * gets null.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class TrackInfoReceiver implements TrackInfoCallback {
	final Podcast24889 podcast;
	final AudioItem item;
	
	TrackInfoReceiver(Podcast24889 podcast, final AudioItem audioItem) {
		super();
		this.podcast = podcast;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		// Resetting first clears earlier track-info state before the new fields are written.
		podcast.resetTrackInfoState();
		podcast.trackInfoTitle = item.title;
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
		// The shoutcast field is always cleared here, whatever TrackInfo contains.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfoText();
		podcast.showingTrackInfo = true;
		// The views are refreshed after the text and the showing flag are set, so they reflect the
		// new track.
		podcast.updateTrackInfoViews();
		podcast.showDialog(2);
	}
}
