/*
 * Runnable that fills the owning Podcast24939's trackInfo fields from one AudioItem, leaving
 * artist, album, year and shoutcast blank, then shows dialog 2. Unlike Podcast24939$16, it calls
 * access$4500 before setting the fields.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24939$17
	implements Runnable
{

	final Podcast24939 this$0;
	final AudioItem val$audioItem;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Podcast24939.access$4300(this$0);
		Podcast24939.access$4500(this$0);
		this$0.trackInfoTitle = val$audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		Podcast24939.access$4000(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Podcast24939$17(Podcast24939 podcast24939, AudioItem audioitem)
	{
		this$0 = podcast24939;
		val$audioItem = audioitem;
	}
}
