/*
 * Shows track info built only from an audio item. run removes dialog 3, resets the track info and
 * prepares the dialog. It then fills the fields and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24923ShowTrackInfoRunnable implements Runnable
{
	final Podcast24923 podcast;
	final AudioItem item;

	Podcast24923ShowTrackInfoRunnable(Podcast24923 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		podcast.prepareTrackInfoDialog();
		// set the podcast's trackInfo fields
		podcast.trackInfoTitle = item.title;
		// Only the item's title and description are available, so the other four fields are set to
		// empty strings.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoViews();
		podcast.showingTrackInfo = true;
		// now show the dialog using the prepared variables
		podcast.showDialog(2);
	}
}
