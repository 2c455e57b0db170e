/*
 * Forwards download events for one audio item to the podcast.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24923TrackInfoDownloadListener implements Downloader.DownloadListener2
{
	final Podcast24923 podcast;
	final AudioItem item;

	Podcast24923TrackInfoDownloadListener(Podcast24923 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onError(String errorText, int errorCode)
	{
		// Only -3 and -1 record the error text in lastErrorHtml; other codes leave it unchanged.
		if (errorCode == -3
			|| errorCode == -1)
		{
			podcast.lastErrorHtml = errorText;
		}
	}
	@Override
	public final void onDownloaded(TrackInfo2 info)
	{
		// Passes the item stored at construction with the downloaded info to fetchTrackInfo.
		podcast.fetchTrackInfo(item, info);
	}
}
