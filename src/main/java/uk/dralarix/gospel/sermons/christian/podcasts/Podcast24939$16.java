/*
 * Callback that fills the owning Podcast24939's trackInfo fields from one AudioItem and the
 * TrackInfo it receives, then sets showingTrackInfo and shows dialog 2 after removing dialog 3.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24939$16
	implements TrackInfoCallback
{

	final Podcast24939 this$0;
	final AudioItem val$audioItem;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Podcast24939.access$4300(this$0);
		this$0.trackInfoTitle = val$audioItem.title;
		// A null TrackInfo blanks artist, album and year rather than failing; the title and
		// description always come from the item.
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		Podcast24939.access$4000(this$0);
		this$0.showingTrackInfo = true;
		Podcast24939.access$4500(this$0);
		this$0.showDialog(2);
	}

	Podcast24939$16(Podcast24939 podcast24939, AudioItem audioitem)
	{
		this$0 = podcast24939;
		val$audioItem = audioitem;
	}
}
