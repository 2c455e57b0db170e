/*
 * Passes a track-info download result for one AudioItem to Podcast24803: text for two result codes
 * is kept in lastBadHtml, and a TrackInfo2 goes with the item to showTrackInfoDialog.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24803TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener2
{

	private final Podcast24803 podcast;
	private final AudioItem item;
	
	Podcast24803TrackInfoDownloadListener(Podcast24803 pod, AudioItem audioItem)
	{
		podcast = pod;
		item = audioItem;
	}
	
	@Override
	public void onResult(String contents, int resCode)
	{
		// Result codes other than -3 and -1 leave lastBadHtml unchanged.
		if (resCode == -3 || resCode == -1) podcast.lastBadHtml = contents;
	}
	
	@Override
	public void onTrackInfo(TrackInfo2 trackInfo)
	{
		podcast.showTrackInfoDialog(item, trackInfo);

	}
}
