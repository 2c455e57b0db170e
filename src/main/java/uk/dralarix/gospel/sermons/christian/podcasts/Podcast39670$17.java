/*
 * Shows dialog 2 for an item without fetched track info. It removes dialog 3, fills the title and
 * description from the AudioItem, blanks the other fields and sets showingTrackInfo. Unlike
 * Podcast39670$16, access$4500 runs here before the fields are filled.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39670$17
		implements Runnable
{
	final AudioItem item;

	Podcast39670$17(Podcast39670 podcast, AudioItem audioitem)
	{
		this.podcast = podcast;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Podcast39670.access$4300(podcast);
		Podcast39670.access$4500(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast39670.access$4000(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

	final Podcast39670 podcast;
}
