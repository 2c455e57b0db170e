/*
 * Shows track details with no downloaded info. It removes dialog 3, fills the podcast's fields
 * from the item's title and description, empties artist, album, year and shoutcast, sets
 * showingTrackInfo and shows dialog 2. It calls access$4500 before the fields are filled rather
 * than after.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24924TrackInfoRunnable implements Runnable {

	private final Podcast24924 podcast;
	private final AudioItem audioItem;

	Podcast24924TrackInfoRunnable(Podcast24924 podcastInstance, AudioItem item) {
		this.podcast = podcastInstance;
		this.audioItem = item;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast24924.access$4300(podcast);
		Podcast24924.access$4500(podcast);
		podcast.trackTitle = audioItem.title;
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackShoutcast = "";
		podcast.trackDescription = audioItem.description;
		Podcast24924.access$4000(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

}
