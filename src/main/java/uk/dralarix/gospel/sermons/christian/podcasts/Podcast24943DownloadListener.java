package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Keeps the content of failed track info lookups and passes fetched track
 * info on to the activity.
 */
final class Podcast24943DownloadListener implements TrackInfoDownloader.DownloadListener2
{
	final Podcast24943 podcast;
	final AudioItem item;

	Podcast24943DownloadListener(Podcast24943 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onResponse(String bodyContent, int statusCode) 
	{
		if (statusCode == -3 || statusCode == -1)
			podcast.lastBadHtml = bodyContent;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) 
	{
		podcast.showTrackInfo(this.item, trackInfo);
	}
}
