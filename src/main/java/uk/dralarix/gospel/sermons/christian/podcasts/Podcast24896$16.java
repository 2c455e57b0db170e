/*
 * Removes dialog 3, fills the activity's track fields for one item and shows dialog 2. Title and
 * description always come from the item. A null trackInfo blanks artist, album and year instead of
 * copying them.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

// Display downloaded track info
final class Podcast24896$16 implements TrackInfoCallback {
	final Podcast24896 podcast;
	final AudioItem item;

	Podcast24896$16(Podcast24896 paramPodcast, AudioItem paramAudioItem) {
		podcast = paramPodcast;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		Podcast24896.access$4300(podcast);
		podcast.trackTitle = item.title;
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
		Podcast24896.access$4000(podcast);
		// The flag is set before showDialog(2), so the activity can tell the dialog shows track
		// info.
		podcast.showingTrackInfo = true;
		Podcast24896.access$4500(podcast);
		podcast.showDialog(2);
	}
}
