/*
 * Shows track info built only from an audio item. run removes dialog 3, calls access$4300 and
 * access$4500 on the podcast, fills the fields from the item, calls access$4000, and then shows
 * dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24919ShowTrackInfoRunnable implements Runnable {

	final Podcast24919 podcast;
	final AudioItem item;

	Podcast24919ShowTrackInfoRunnable(Podcast24919 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast24919.access$4300(podcast);
		Podcast24919.access$4500(podcast);
		podcast.trackInfoTitle = item.title;
		// No lookup result is available here, so artist, album, year and shoutcast are all set to
		// empty strings.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast24919.access$4000(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
