/*
 * Handles a finished track info load for one item on podcast. It closes dialog 3 and clears the
 * old fields, then refills them from the item and any loaded tags. Finally it refreshes the views
 * and opens dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24868TrackInfoLoadedCallback implements TrackInfoCallback {

	final Podcast24868 podcast;
	final AudioItem item;
	
	Podcast24868TrackInfoLoadedCallback(Podcast24868 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		podcast.clearTrackInfo();
		podcast.trackInfoTitle = item.title;
		
		// With null track info, artist, album and year are shown empty. Title and description
		// always come from the item.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		// Shoutcast is blanked on every call, whether or not tags were loaded.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		
		// Runs only after all six fields are set, and showingTrackInfo is set before
		// prepareTrackInfoDialog and showDialog(2).
		podcast.updateTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
	}
}
