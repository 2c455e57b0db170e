/*
 * Shows dialog 2 for an item with only its title and description; artist, album, year and
 * shoutcast are blanked. It follows the same steps as the callback in Podcast24940$16 with no
 * TrackInfo, except that access$4500 runs before the fields are filled.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24940$17 implements Runnable
{
	Podcast24940$17(Podcast24940 podcast24940, AudioItem item)
	{
		this.podcast = podcast24940;
		this.item = item;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);

		Podcast24940.access$4300(podcast);
		Podcast24940.access$4500(podcast);

		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast24940.access$4000(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

	final Podcast24940 podcast;
	final AudioItem item;
}
