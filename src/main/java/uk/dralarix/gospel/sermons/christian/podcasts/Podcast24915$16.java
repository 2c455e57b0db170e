/*
 * Callback for one AudioItem that fills the track-info fields of Podcast24915, removing dialog 3
 * and then showing dialog 2. Artist, album and year come from the loaded TrackInfo, or are set
 * blank when it is null. The title and description always come from the item, and the shoutcast
 * field is always blank.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24915$16 implements TrackInfoCallback
{
	final Podcast24915 this$0;
	final AudioItem val$a;

	Podcast24915$16(Podcast24915 podcast24915, AudioItem audioitem)
	{
		this$0 = podcast24915;
		val$a = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo ti)
	{
		this$0.removeDialog(3);
		Podcast24915.access$4300(this$0);
		this$0.trackInfoTitle = val$a.title;
		if (ti != null)
		{
			this$0.trackInfoArtist = ti.artist;
			this$0.trackInfoAlbum = ti.album;
			this$0.trackInfoYear = ti.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Podcast24915.access$4000(this$0);
		this$0.showingTrackInfo = true;
		Podcast24915.access$4500(this$0);
		this$0.showDialog(2);
	}
}
