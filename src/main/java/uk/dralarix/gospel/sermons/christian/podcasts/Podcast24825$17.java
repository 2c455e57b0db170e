/*
 * Runnable for one AudioItem that removes dialog 3 and shows dialog 2. The track info fields get
 * only the item's title and description, with artist, album, year and Shoutcast empty. Unlike
 * Podcast24825$16, it calls access$4500 before setting the fields.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24825$17
implements Runnable
{
	final Podcast24825 this$0;
	final AudioItem item;

	Podcast24825$17(Podcast24825 podcast, AudioItem item)
	{
		this$0 = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Podcast24825.access$4300(this$0);
		Podcast24825.access$4500(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Podcast24825.access$4000(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
