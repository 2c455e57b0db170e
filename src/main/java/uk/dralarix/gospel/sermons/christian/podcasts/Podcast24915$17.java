/*
 * Does the same as the null-info case of Podcast24915$16: it removes dialog 3, takes the title and
 * description from the item, blanks every other track-info field and shows dialog 2. Here
 * access$4500 runs before the fields are set, not after.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24915$17
	implements Runnable
{

	final Podcast24915 this$0;
	final AudioItem val$a;

	Podcast24915$17(Podcast24915 podcast24915, AudioItem audioitem)
	{
		this$0 = podcast24915;
		val$a = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Podcast24915.access$4300(this$0);
		Podcast24915.access$4500(this$0);
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Podcast24915.access$4000(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
