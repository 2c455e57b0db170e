/*
 * Listener tied to one Podcast39670 and one AudioItem. onError keeps the message text in
 * lastBadHtml for codes -3 and -1; onComplete passes the item and result to access$2600.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39670$15
		implements Downloader.DownloadListener2
{
	final AudioItem item;

	Podcast39670$15(Podcast39670 podcast, AudioItem audioitem)
	{
		this.podcast = podcast;
		item = audioitem;
	}

	@Override
	public final void onError(String s, int j)
	{
		if(j == -3 || j == -1)
			podcast.lastBadHtml = s;
	}

	@Override
	public final void onComplete(TrackInfo2 trackinfo2)
	{
		Podcast39670.access$2600(podcast, item, trackinfo2);
	}

	final Podcast39670 podcast;
}
