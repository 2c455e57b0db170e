/*
 * Relays a track-info download for one AudioItem back to its Podcast24701: error text goes to
 * lastBadHtml, and a finished TrackInfo2 goes with the item to access$2600.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24701TrackInfoDownloadListener implements Downloader.DownloadListener2
{
	final Podcast24701 podcast;
	final AudioItem item;

	Podcast24701TrackInfoDownloadListener(Podcast24701 activity, AudioItem audioItem)
	{
		podcast = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(String result, int status)
	{
		// Only statuses -3 and -1 store the text; any other status, such as 0, leaves lastBadHtml
		// unchanged.
		if(status == -3 || status == -1)
			podcast.lastBadHtml = result;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo)
	{
		Podcast24701.access$2600(podcast, item, trackInfo);
	}
}
