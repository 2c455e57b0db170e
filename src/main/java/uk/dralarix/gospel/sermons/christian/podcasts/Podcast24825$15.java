/*
 * Listener for one AudioItem's track info download: for status -3 or -1 it keeps the returned html
 * in the podcast's lastBadHtml, and it passes loaded info, with the item, to
 * Podcast24825.access$2600.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

// Callback for downloading the track info of an audio item

final class Podcast24825$15
implements TrackInfoDownloader.DownloadListener2
{
	final Podcast24825 this$0;
	final AudioItem item;

	Podcast24825$15(Podcast24825 podcast, AudioItem item)
	{
		this$0 = podcast;
		this.item = item;
	}

	@Override
	public final void onStatusReceived(String html, int status)
	{
		if (status == -3 || status == -1)
			this$0.lastBadHtml = html;
	}

	@Override
	public final void onInfoLoaded(TrackInfo2 info)
	{
		Podcast24825.access$2600(this$0, item, info);
	}
}
