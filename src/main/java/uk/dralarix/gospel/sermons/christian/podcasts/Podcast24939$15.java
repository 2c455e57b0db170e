/*
 * Listener bound to one Podcast24939 and one AudioItem: received track info is passed to
 * access$2600 with that item, and the HTML from errors with code -3 or -1 is kept in lastBadHtml.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24939$15
	implements TrackInfoDownloader.DownloadListener2
{

	final Podcast24939 this$0;
	final AudioItem val$audioItem;

	@Override
	public final void onError(String html, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1)
		{
			this$0.lastBadHtml = html;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo2)
	{
		Podcast24939.access$2600(this$0, val$audioItem, trackinfo2);
	}

	Podcast24939$15(Podcast24939 podcast24939, AudioItem audioitem)
	{
		this$0 = podcast24939;
		val$audioItem = audioitem;
	}
}
