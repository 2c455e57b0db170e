/*
 * Receives download results for one audio item: on success it shows the item's track info, and on
 * the error codes -3 or -1 it records the URL in lastBadHtml.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24768$15 implements Downloader.DownloadListener2
{
	final AudioItem item;
	final Podcast24768 podcast;
	
	Podcast24768$15(Podcast24768 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onError(String url, int result)
	{
        if (result == -3 || result == -1)
            this.podcast.lastBadHtml = url;
	}
	
	@Override
	public final void onSuccess(TrackInfo2 trackInfo)
	{
		this.podcast.showTrackInfo(this.item, trackInfo);
	}
}
