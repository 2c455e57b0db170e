/*
 * Shows dialog 2 for an item without fetched details. It removes dialog 3, takes title and
 * description from the item, and blanks artist, album, year and shoutcast.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

// Display track information in a pop-up
final class Podcast24896$17 implements Runnable {
	final Podcast24896 podcast;
	final AudioItem item;

	Podcast24896$17(Podcast24896 paramPodcast, AudioItem paramAudioItem) {
		podcast = paramPodcast;
		item = paramAudioItem;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast24896.access$4300(podcast);
		// Unlike Podcast24896$16, this calls access$4500 before the track fields are filled rather
		// than after.
		Podcast24896.access$4500(podcast);
		podcast.trackTitle = item.title;
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		Podcast24896.access$4000(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
