/*
 * Shows track info for one item without fetched details: it closes dialog 3, resets and prepares
 * the dialog, takes the title and description from the item, blanks the other fields, then opens
 * dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24768$17 implements Runnable
{
	final AudioItem item;
	final Podcast24768 podcast;
	
	Podcast24768$17(Podcast24768 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.podcast.removeDialog(3);

		this.podcast.clearTrackInfo();
		this.podcast.prepareTrackInfoDialog();

		this.podcast.trackInfoTitle = this.item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;

		this.podcast.refreshTrackInfo();
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
