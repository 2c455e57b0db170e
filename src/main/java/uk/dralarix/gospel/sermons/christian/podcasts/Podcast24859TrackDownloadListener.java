/*
 * Listener for one AudioItem's track info download. onStatus keeps the message in lastErrorHtml
 * only for codes -3 and -1. onResult passes the DownloadResult and the item to
 * showTrackInfoDialog.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24859TrackDownloadListener implements Downloader.DownloadListener2
{
	final Podcast24859 owner;
	final AudioItem item;

	Podcast24859TrackDownloadListener( Podcast24859 podcast24859, AudioItem item )
	{
		owner = podcast24859;
		this.item = item;
	}

	@Override
	public final void onStatus(String message, int code)
	{
		if (code == -3 || code == -1)
		{
			owner.lastErrorHtml = message;
		}
	}

	@Override
	public final void onResult(DownloadResult result)
	{
		owner.showTrackInfoDialog(item, result);
	}
}
