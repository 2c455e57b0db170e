/*
 * Fills the activity's track info fields from one audio item, blanking artist, album, year and
 * shoutcast, then shows the track info dialog.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class ShowTrackRunnable implements Runnable
{
	final AudioItem item;
	final Podcast24830 podcast;

	ShowTrackRunnable(Podcast24830 podcast, AudioItem item)
	{
		this.item = item;
		this.podcast = podcast;
	}

	@Override
	public final void run() 
	{
    	// Dialog 3 is removed first; prepareTrackInfo runs only after the fields are set, so it
    	// sees the item's title and description.
    	podcast.removeDialog(3);
    	podcast.resetTrackInfo();
    	podcast.showTrackInfoDialog();
    	podcast.trackInfoTitle = item.title;
    	podcast.trackInfoArtist = "";
    	podcast.trackInfoAlbum = "";
    	podcast.trackInfoYear = "";
    	podcast.trackInfoShoutcast = "";
    	podcast.trackInfoDescription = item.description;

    	// Prepare and show track info.
    	podcast.prepareTrackInfo();
    	podcast.showingTrackInfo = true;
    	podcast.showDialog(2);
	}
}
