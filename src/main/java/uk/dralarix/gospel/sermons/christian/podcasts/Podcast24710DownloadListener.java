/*
 * Passes downloader callbacks for one AudioItem to Podcast24710: status codes -3 and -1 store
 * their data as lastErrorHtml, and track info goes to prepareTrackInfo.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24710DownloadListener implements Downloader.DownloadListener2 {

	final Podcast24710 podcast;
	final AudioItem item;

	Podcast24710DownloadListener(Podcast24710 podcast, AudioItem item) { this.podcast = podcast; this.item = item; }

	@Override
	public final void onStatus(String data, int statusCode) {
		if (statusCode == -3 || statusCode == -1)
			podcast.lastErrorHtml = data;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info) { podcast.prepareTrackInfo(item,info); }
}
