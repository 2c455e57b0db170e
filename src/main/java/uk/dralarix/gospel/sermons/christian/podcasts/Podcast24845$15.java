/*
 * Download listener for one audio item. It records status text on the activity and passes the item
 * and the finished track info to the activity through access$2600.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class  Podcast24845$15
implements Downloader.DownloadListener2
{
	@Override
	public void onStatusChanged(String s, int n)
	{
		// Only codes -3 and -1 store the text. Any other code leaves the activity's last error
		// unchanged.
		if (n != -3 && n != -1)
		{
			return;
		}
		activity.lastDownloadError = s;
	}

	@Override
	public void onFinished(TrackInfo2 info)
	{
		Podcast24845.access$2600(activity, item, info);
	}

	Podcast24845$15(Podcast24845 podcast24845, AudioItem audioItem)
	{
		activity = podcast24845;
		item = audioItem;
	}

	final Podcast24845 activity;
	final AudioItem item;
}
