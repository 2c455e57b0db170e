/*
 * Handles fetched track details for an audio item: closes the please-wait dialog, fills the
 * activity's track info fields from the track and the item, and then shows the track info dialog.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Callback that shows the track information dialog once the
 * track details have been fetched.
 *
 */
final class Podcast24893$16 implements TrackInfoCallback {
	final Podcast24893 podcast;
    final AudioItem item;
    
    Podcast24893$16(final Podcast24893 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

	@Override
	public void onTrackInfo(final TrackInfo track) {
		podcast.removeDialog(3); // please-wait dialog
		podcast.releaseSpinnerPlayButton();
		podcast.trackInfoTitle = item.title;
		// A null track still opens the dialog, with artist, album and year left blank.
		if (track != null) {
			podcast.trackInfoArtist = track.artist;
			podcast.trackInfoAlbum = track.album;
			podcast.trackInfoYear = track.year;
			} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
			}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.showTrackInformation();
		podcast.showingTrackInfo = true;
		podcast.acquireSpinnerPlayButton();
		podcast.showDialog(2); // track info dialog
	}
}
