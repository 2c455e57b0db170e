/*
 * Listener for one AudioItem's track info download. onPageResult stores its url argument in
 * lastPageHtml for status codes -3 and -1 only. onTrackInfoReceived passes the TrackInfo2 and the
 * item to showTrackInfoDialog.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24868TrackInfoDownloadListener implements Downloader.DownloadListener2 {
	
	final Podcast24868 podcast;
	final AudioItem item;
	
	Podcast24868TrackInfoDownloadListener(Podcast24868 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onPageResult(String url, int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			podcast.lastPageHtml = url;
		}
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo2 trackInfo) {
		podcast.showTrackInfoDialog(item, trackInfo);
	}
}
