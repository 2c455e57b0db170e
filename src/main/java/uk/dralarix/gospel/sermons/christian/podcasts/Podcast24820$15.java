/*
 * Listens for track-info downloads for one audio item, passing results to Podcast24820's
 * showTrackInfo.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24820$15 implements TrackInfoDownloader.DownloadListener2
{
	final Podcast24820 outer;

	final AudioItem item;

	Podcast24820$15(final Podcast24820 paramPodcast24820, final AudioItem paramAudioItem)
	{
		outer = paramPodcast24820;
		item = paramAudioItem;
	}

	@Override
	public final void onResponse(String html, int trackHistoryItemCount)
	{
		// Only counts of -3 or -1 store the HTML in lastBadHtml; other responses are ignored.
		if(trackHistoryItemCount == -3 || trackHistoryItemCount == -1)
			outer.lastBadHtml = html;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo2)
	{
		outer.showTrackInfo(item, trackInfo2);
	}
}
