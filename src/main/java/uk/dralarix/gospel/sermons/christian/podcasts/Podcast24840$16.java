/*
 * Fills the track-info fields of a Podcast24840 screen from a lookup result plus the item's own
 * title and description, then removes dialog 3 and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class TrackInfoCallbackImpl implements TrackInfoCallback {

	final Podcast24840 podcast;
	final AudioItem item;

	TrackInfoCallbackImpl(Podcast24840 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		podcast.updateIndicatorVisibility();
		podcast.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values left from a previously shown
		// track are overwritten.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
		    podcast.trackInfoArtist = "";
		    podcast.trackInfoAlbum = "";
		    podcast.trackInfoYear = "";
		}
		// The shoutcast field is cleared in both branches.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.setupTrackInfoDialog();
		podcast.showingTrackInfo = true;
		podcast.updateControls();
		podcast.showDialog(2);
	}
}
