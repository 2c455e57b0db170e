/*
 * Shows the track info dialog for an item with no fetched details: only the item's title and
 * description are filled, and artist, album, year and the Shoutcast field are blank. It clears old
 * values and closes the waiting dialog first.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24829$17 implements Runnable
	{
	Podcast24829$17( final Podcast24829 podcast, final AudioItem item )
		{
		this.podcast = podcast;
		this.item = item;
		}
	
	@Override
	public final void run()
		{
		this.podcast.removeDialog(3);		// track info "please wait" dialog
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
		this.podcast.showDialog(2);		// track info dialog
		}
	
	final Podcast24829 podcast;
	final AudioItem item;
	}
