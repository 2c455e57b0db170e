/*
 * Callback that resets podcast's track info, fills it from the AudioItem and a loaded TrackInfo,
 * updates the views, dismisses the track-info progress and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39675TrackInfoCallbackListener implements TrackInfoCallback {
	
	private final Podcast39675 podcast;
	private final AudioItem item;
	
	Podcast39675TrackInfoCallbackListener(final Podcast39675 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo music) {
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		
		podcast.trackInfoTitle = item.title;
		
		// A null music value still shows the dialog, with artist, album and year empty; shoutcast
		// is emptied as in every case.
		if (music != null) {
			podcast.trackInfoArtist = music.artist;
			podcast.trackInfoAlbum = music.album;
			podcast.trackInfoYear = music.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		
		podcast.updateTrackInfoViews();
		
		podcast.showingTrackInfo = true;
		podcast.dismissTrackInfoProgress();
		podcast.showDialog(2);
	}
}
