/*
 * Handles a TrackInfo result for one item: it removes dialog 3, fills the podcast's track fields
 * and shows dialog 2. Title and description always come from the item, never from the result.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24830TrackInfoCallback implements TrackInfoListener
{
	final AudioItem item;
	final Podcast24830 podcast;

	Podcast24830TrackInfoCallback(Podcast24830 podcast, AudioItem item)
	{
		this.item = item;
		this.podcast = podcast;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
    	podcast.removeDialog(3);
    	podcast.resetTrackInfo();
    	podcast.trackInfoTitle = item.title;

    	// A null result sets artist, album and year to empty strings, so values from an earlier
    	// track are overwritten.
    	if (info != null)
    	{    		
    		podcast.trackInfoArtist = info.artist;
    		podcast.trackInfoAlbum = info.album;
    		podcast.trackInfoYear = info.year;
    	}
    	else
    	{
    		podcast.trackInfoArtist = "";
    		podcast.trackInfoAlbum = "";
    		podcast.trackInfoYear = "";
    	}

    	podcast.trackInfoShoutcast = "";
    	podcast.trackInfoDescription = item.description;

    	// Prepare and show track info.
    	podcast.prepareTrackInfo();
    	podcast.showingTrackInfo = true;
    	podcast.showTrackInfoDialog();
    	podcast.showDialog(2);
	}
}
