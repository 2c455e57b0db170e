/*
 * Once track info arrives, replaces dialog 3 with dialog 2 after filling the podcast's track info
 * fields. Title and description come from the captured item, and artist, album and year come from
 * the info, or are empty strings when it is null. The Shoutcast field is always blank, and
 * access$4500 runs only after the fields are set.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

// Callback that shows the track info dialog once the track info is loaded

final class Podcast24825$16 implements TrackInfoCallback
{
	final Podcast24825 this$0;
	final AudioItem item;

	Podcast24825$16(Podcast24825 podcast, AudioItem item)
	{
		this$0 = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		this$0.removeDialog(3);
		Podcast24825.access$4300(this$0);
		this$0.trackInfoTitle = item.title;
		if (info != null)
		{
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Podcast24825.access$4000(this$0);
		this$0.showingTrackInfo = true;
		Podcast24825.access$4500(this$0);
		this$0.showDialog(2);
	}
}
