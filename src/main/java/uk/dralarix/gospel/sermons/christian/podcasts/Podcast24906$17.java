/*
 * A Runnable that shows the info dialog for an AudioItem using only the item's title and
 * description, with artist, album, year and Shoutcast left blank. Its steps match the track-info
 * callback, except that access$4500 runs before the fields are filled rather than after.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24906$17 implements Runnable {

	final Podcast24906 podcast;
	final AudioItem item;

	Podcast24906$17(Podcast24906 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}


	@Override
	public final void run() {
        podcast.removeDialog(3);
        Podcast24906.access$4300(podcast);
        Podcast24906.access$4500(podcast);
        podcast.infoTitle = item.title;
        podcast.infoArtist = "";
        podcast.infoAlbum = "";
        podcast.infoYear = "";
        podcast.infoShoutcast = "";
        podcast.infoDescription = item.description;
        Podcast24906.access$4000(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
	}
}
