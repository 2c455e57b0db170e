/*
 * Callback that shows a loaded TrackInfo for one AudioItem in dialog 2. It closes dialog 3,
 * resets, and fills title and description from the item and artist, album and year from the
 * result. Then it refreshes, sets showingTrackInfo and calls prepareTrackDisplay before showing.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24883TrackInfoCallbackListener implements TrackInfoCallback {
	
	final Podcast24883 owner;
	final AudioItem item;
	
	Podcast24883TrackInfoCallbackListener(Podcast24883 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackTitle = item.title;
		// With a null result the three tag fields become empty strings, and the dialog is still
		// shown.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		// This is the description or summary
		owner.trackDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackDisplay();
		owner.showDialog(2);
	}

}
