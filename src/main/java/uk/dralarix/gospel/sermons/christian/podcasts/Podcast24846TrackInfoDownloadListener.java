/*
 * Listener for one AudioItem's track info download. For result codes -3 and -1 it stores the
 * result text in lastErrorHtml. A downloaded TrackInfo2 goes with the item to showTrackInfo.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24846TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener2
{
	final Podcast24846 podcast;
	final AudioItem item;
	Podcast24846TrackInfoDownloadListener (Podcast24846 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloadFinished (String result, int resultCode)
	{
		// Keep the result text for the result codes -3 and -1.
		if (resultCode == -3 || resultCode == -1)
			podcast.lastErrorHtml = result;
	}

	@Override
	public final void onTrackInfoDownloaded (TrackInfo2 trackInfo)
	{
		podcast.showTrackInfo(item, trackInfo);
	}
}
