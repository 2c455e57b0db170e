/*
 * Handles received track info: it removes dialog 3, fills the podcast's track fields from the
 * item's title and description and the info's artist, album and year (empty strings when the info
 * is null), clears the shoutcast field, sets showingTrackInfo and shows dialog 2. The access$
 * calls run in the order shown around the field writes.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24924TrackInfoCallback implements TrackInfoCallback {

	private final Podcast24924 podcast;
	private final AudioItem audioItem;

	Podcast24924TrackInfoCallback(Podcast24924 podcastInstance, AudioItem item) {
		this.podcast = podcastInstance;
		this.audioItem = item;
	}
	
	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		Podcast24924.access$4300(podcast);
		podcast.trackTitle = audioItem.title;
		if (trackInfo != null) {
			podcast.trackArtist = trackInfo.artist;
			podcast.trackAlbum = trackInfo.album;
			podcast.trackYear = trackInfo.year;
		} else {
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
		}
		podcast.trackShoutcast = "";
		podcast.trackDescription = audioItem.description;
		Podcast24924.access$4000(podcast);
		podcast.showingTrackInfo = true;
		Podcast24924.access$4500(podcast);
		podcast.showDialog(2);
	}

}
