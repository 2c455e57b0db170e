/*
 * Fills the podcast's track-info fields from the audio item alone, with artist, album, year and
 * shoutcast emptied, then marks track info as showing and shows dialog 2. Unlike the
 * TrackInfoCallback variant, access$4500 runs before these fields are set.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24848$17 implements Runnable {
	final AudioItem item;
	final Podcast24848 podcast;

	Podcast24848$17(final Podcast24848 podcast24848, final AudioItem audioItem) {
		super();
		this.podcast = podcast24848;
		this.item = audioItem;
	}

	@Override
	public final void run() {

		podcast.removeDialog(3);

		Podcast24848.access$4300(podcast);

		Podcast24848.access$4500(podcast);

		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";

		podcast.trackInfoDescription = item.description;

		Podcast24848.access$4000(podcast);

		podcast.showingTrackInfo = true;

		podcast.showDialog(2);

	}
}
