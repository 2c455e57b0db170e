/*
 * Listener for one AudioItem's track-info download: a TrackInfo2 goes with the item to
 * host.displayTrackInfo, and an error stores its text in host.lastBadHtml for statuses -3 and -1
 * only.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39687TrackDownloadCallback implements Downloader2.DownloadListener2 {
	
	private final AudioItem item;
	private final Podcast39687 host;

	Podcast39687TrackDownloadCallback(Podcast39687 host, AudioItem item) {
		this.host = host;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo2 trackInfo) {
		host.displayTrackInfo(item, trackInfo);
	}

	@Override
	public void onError(String fl, int status) {
		// keep the returned text for these two error statuses
		if (status == -3 || 
			status == -1) {
			host.lastBadHtml = fl;
		}
	}
}
