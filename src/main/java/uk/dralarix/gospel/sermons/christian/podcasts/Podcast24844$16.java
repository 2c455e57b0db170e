/*
 * Callback that shows track details for one audio item once metadata arrives. It removes dialog 3,
 * takes title and description from the item, fills artist, album and year from the TrackInfo or
 * blanks them when it is null, always clears shoutcast, then sets showingTrackInfo and shows
 * dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24844$16 implements TrackInfoCallback {
	final Podcast24844 podcast;
	final AudioItem val$item;

	Podcast24844$16(Podcast24844 podcast, AudioItem paramAudioItem) {
		this.podcast = podcast;
		val$item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		podcast.removeDialog(3);
		Podcast24844.access$4300(podcast);
		podcast.trackTitle = val$item.title;
		if (trackinfo != null) {
			podcast.trackArtist = trackinfo.artist;
			podcast.trackAlbum = trackinfo.album;
			podcast.trackYear = trackinfo.year;
		} else {
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
		}
		podcast.trackShoutcast = "";
		podcast.trackDescription = val$item.description;
		Podcast24844.access$4000(podcast);
		podcast.showingTrackInfo = true;
		Podcast24844.access$4500(podcast);
		podcast.showDialog(2);
	}
}
