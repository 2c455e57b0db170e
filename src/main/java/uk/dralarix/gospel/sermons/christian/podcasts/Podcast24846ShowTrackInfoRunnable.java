/*
 * Runnable that opens track info dialog 2 for one AudioItem without tag data. It closes dialog 3,
 * clears and prepares the view, and fills the title and description. It leaves the other four
 * fields empty and refreshes the view before showing.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24846ShowTrackInfoRunnable implements Runnable
{
	final Podcast24846 podcast;
	final AudioItem item;
	Podcast24846ShowTrackInfoRunnable (Podcast24846 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Dialog 3 shows that the track info is being fetched, dialog 2 shows the track info.
		podcast.removeDialog(3);

		podcast.clearTrackInfoView();

		podcast.prepareTrackInfoDialog();

		podcast.trackInfoTitle = this.item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = this.item.description;
		podcast.refreshTrackInfoView();

		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
