/*
 * Connects a TrackInfoDownloader to one Podcast24774 and AudioItem. Downloaded TrackInfo goes with
 * the item to access$2600, and error text from two statuses is written to lastErrorHtml.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24774TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener
{
	Podcast24774TrackInfoDownloadListener(Podcast24774 a, AudioItem i)
	{
		activity = a;
		item = i;
	}

    @Override
    public void onDownloaded(TrackInfo trackInfo)
    {
        Podcast24774.access$2600(activity, item, trackInfo);
    }

    @Override
    public void onStatus(String errorHtml, int status)
    {
        // The two separate checks act as one: -3 or -1 stores errorHtml, and any other status
        // leaves lastErrorHtml as it was.
        if(status == -3)
            activity.lastErrorHtml = errorHtml;
        if(status == -1)
            activity.lastErrorHtml = errorHtml;
    }

    final Podcast24774 activity;
    final AudioItem item;
}
