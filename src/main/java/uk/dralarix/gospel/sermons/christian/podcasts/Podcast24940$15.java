/*
 * Receives the result of a track-info download for one AudioItem on behalf of a Podcast24940,
 * passing success on to the podcast and keeping the text of some errors.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * A listener for downloading track information.
 */
final class Podcast24940$15 implements Downloader.DownloadListener2
{
	Podcast24940$15(Podcast24940 podcast24940, AudioItem item)
	{
		this.podcast = podcast24940;
		this.item = item;
	}

	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 trackInfo2)
	{
		// Hands the captured item and the downloaded info to the podcast's access$2600.
		Podcast24940.access$2600(podcast, item, trackInfo2);
	}

	@Override
	public final void onDownloadError(String s, int i)
	{
		// Only codes -3 and -1 keep the error text in lastBadHtml; any other error code is
		// ignored.
		if (i == -3 || i == -1)
			podcast.lastBadHtml = s;
	}

	final Podcast24940 podcast;
	final AudioItem item;
}
