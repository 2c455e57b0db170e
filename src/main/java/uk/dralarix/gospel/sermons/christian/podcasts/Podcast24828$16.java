/*
 * Once track info arrives, it removes dialog 3 and clears the old info state. It then fills the
 * track fields from the item and the loaded info, refreshes them, and shows dialog 2. The fields
 * are set before refreshTrackInfo and showDialog so the dialog shows the new values.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/** Callback run after the track info is loaded */
final class Podcast24828$16 implements TrackInfoCallback {

	final Podcast24828 podcast;
	final AudioItem item;

	Podcast24828$16(Podcast24828 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		podcast.clearTrackInfoState();
		
		podcast.trackTitle = item.title;
		// With no info, artist, album and year become empty strings rather than keeping values
		// from a previous track.
		if (trackInfo != null) {

			podcast.trackArtist = trackInfo.artist;
			podcast.trackAlbum = trackInfo.album;
			podcast.trackYear = trackInfo.year;
		}
		else {
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
		}
   		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		podcast.refreshTrackInfo();
		podcast.showingTrackInfo = true;
		podcast.hideTrackInfoPanel();
		podcast.showDialog(2);
	}
}
