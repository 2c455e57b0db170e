/*
 * Shows track details for one audio item with no fetched metadata: it removes dialog 3, takes
 * title and description from the item, clears artist, album, year and shoutcast, and sets
 * showingTrackInfo before showing dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24844$17 implements Runnable {
	final Podcast24844 podcast;
	final AudioItem val$item;

	Podcast24844$17(Podcast24844 podcast, AudioItem paramAudioItem) {
		this.podcast = podcast;
		val$item = paramAudioItem;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast24844.access$4300(podcast);
		Podcast24844.access$4500(podcast);
		podcast.trackTitle = val$item.title;
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackShoutcast = "";
		podcast.trackDescription = val$item.description;
		Podcast24844.access$4000(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
