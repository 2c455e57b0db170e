/*
 * Track-details callback for one AudioItem: it closes dialog 3, clears the pending track, fills
 * the screen's track fields from the item and the details, then shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24917$16 implements TrackInfoCallback
{
	final AudioItem item;
	final Podcast24917 this$0;
	
	Podcast24917$16(Podcast24917 podcast24917, AudioItem audioitem)
	{
		this$0 = podcast24917;
		item = audioitem;
	}
	
	@Override
	public final void onTrackDetails(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Podcast24917.clearPendingTrack(this$0);
		this$0.trackTitle = item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year left blank.
		if (trackinfo != null)
		{
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackYear = trackinfo.year;
		}
		else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		Podcast24917.refreshTrackFields(this$0);
		this$0.showingTrackInfo = true;
		Podcast24917.prepareTrackDialog(this$0);
		this$0.showDialog(2);
	}
}
