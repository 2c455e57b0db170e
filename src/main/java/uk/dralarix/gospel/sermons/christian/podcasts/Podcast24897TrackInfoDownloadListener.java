/*
 * Passes the download events for one audio item to the outer podcast.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24897TrackInfoDownloadListener implements TrackDetailsDownloader.DownloadListener2
{
	final Podcast24897 outer;
	final AudioItem item;

	Podcast24897TrackInfoDownloadListener(Podcast24897 podcast, AudioItem audioItem)
	{
		outer = podcast;
		item = audioItem;
	}

	@Override
	public final void onStatusChanged(String html, int status)
	{
		// keep the page for the error codes -3 and -1
		if (status == -3 || status == -1)
		{
			outer.lastBadHtml = html;
		}
	}

	@Override
	public final void onTrackDownloaded(TrackDetails track)
	{
		// Hands the item given at construction, together with the downloaded details, to
		// showTrackInfo.
		outer.showTrackInfo(item, track);
	}
}
