/*
 * Listener tied to one Podcast24915 and one AudioItem. It keeps the returned html in lastHtml only
 * for result codes -3 and -1, and passes any track info, together with the item, to
 * Podcast24915.access$2600.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24915$15 implements Downloader.DownloadListener2
{
	final Podcast24915 this$0;
	final AudioItem val$a;

	Podcast24915$15(Podcast24915 podcast24915, AudioItem audioitem)
	{
		this$0 = podcast24915;
		val$a = audioitem;
	}

	@Override
	public final void onResult(String html, int result)
	{
		if (result == -3 || result == -1)
			this$0.lastHtml = html;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 ti2)
	{
		Podcast24915.access$2600(this$0, val$a, ti2);
	}
}
