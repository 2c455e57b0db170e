/*
 * Passes a track info download result for one audio item to the activity, which shows it, and
 * keeps the message of some errors on the activity.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class TrackLoadCallback implements TrackInfoDownloader.DownloadListener2
{
	final AudioItem item;
	final Podcast24830 podcast;

	TrackLoadCallback(Podcast24830 podcast, AudioItem item)
	{
		this.item = item;
		this.podcast = podcast;
	}

	@Override
	public final void onErrorMessage(String message, int code)
	{
		// Only codes -3 and -1 store the message in lastBad7Html; other codes are ignored.
		if (code == -3 || code == -1)
			podcast.lastBad7Html = message;
	}

	@Override
	public final void onResult(TrackInfo2 info)
	{
		podcast.showTrackInfo(item, info);
	}
}
