/*
 * Callback that writes podcast's track-info fields from the AudioItem and a loaded TrackInfo and
 * then shows dialog 2. It calls access$4300 before the writes, and access$4000 and access$4500
 * after them.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Shows a Track Info dialog, using the TrackInfoCallback interface.
 */
final class Podcast39672TrackInfoLoadedCallback implements TrackInfoCallback {
	final Podcast39672 podcast;
	final AudioItem item;
	Podcast39672TrackInfoLoadedCallback(Podcast39672 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		Podcast39672.access$4300(podcast);
		podcast.trackInfoTitle = item.title;
		// When trackInfo is null the dialog still shows, with artist, album and year empty;
		// shoutcast is emptied in both cases.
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
		Podcast39672.access$4000(podcast);
		podcast.showingTrackInfo = true;
     	Podcast39672.access$4500(podcast);
		podcast.showDialog(2);
	}
}
