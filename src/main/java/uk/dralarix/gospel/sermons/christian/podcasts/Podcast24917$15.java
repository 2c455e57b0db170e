/*
 * Download listener bound to one Podcast24917 screen and one AudioItem: a ready download shows
 * that item's track info, and a URL error with code -3 or -1 stores the given text in lastBadHtml.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24917$15 implements Downloader.DownloadListener2
{
	final AudioItem item;
	final Podcast24917 this$0;
	
	Podcast24917$15(Podcast24917 podcast24917, AudioItem audioitem)
	{
		this$0 = podcast24917;
		item = audioitem;
	}
	
	@Override
	public final void onDownloadReady(TrackInfo2 trackinfo2)
	{
		Podcast24917.showTrackInfo(this$0, item, trackinfo2);
	}
	
	@Override
	public final void onUrlError(String s, int i)
	{
		if (i == -3 || i == -1)
		{
			this$0.lastBadHtml = s;
		}
	}
}
