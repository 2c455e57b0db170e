/*
 * Fallback that shows dialog 2 for one AudioItem with only its title and description. It closes
 * dialog 3, clears the pending track, and blanks artist, album, year and shoutcast.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24917$17 implements Runnable
{
	final AudioItem item;
	final Podcast24917 this$0;
	
	Podcast24917$17(Podcast24917 podcast24917, AudioItem audioitem)
	{
		this$0 = podcast24917;
		item = audioitem;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Podcast24917.clearPendingTrack(this$0);
		Podcast24917.prepareTrackDialog(this$0);
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		Podcast24917.refreshTrackFields(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
