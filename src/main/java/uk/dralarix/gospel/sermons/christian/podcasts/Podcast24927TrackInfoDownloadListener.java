/*
 * Forwards a fetch's error and completion events for a single audio item to the owner.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24927TrackInfoDownloadListener implements TrackInfoFetcher.DownloadListener2
{
	final Podcast24927 owner;
	final AudioItem item;
	
	Podcast24927TrackInfoDownloadListener(Podcast24927 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only -3 and -1 keep the string in lastBadHtml; any other value does nothing.
		if(i == -3 || i == -1)
		{
			owner.lastBadHtml = s;
		}
	}
	
	@Override
	public final void onComplete(FetchedTrackInfo trackInfo)
	{
		// Passes the item stored at construction with the fetched info to displayTrackInfo2.
		owner.displayTrackInfo2(item, trackInfo);
	}
};
