/*
 * Binds one track info download to the item it was requested for. Error HTML may be saved on
 * owner, and a completed result goes to showTrackInfo with that item.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24883TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener2 {
	
	final Podcast24883 owner;
	final AudioItem item;
	
	/**
	 * Both fields are final, so each listener stays tied to one owner and one item.
	 */
	Podcast24883TrackInfoDownloadListener(Podcast24883 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloadError(String html, int status) {
		// Only statuses -3 and -1 keep the returned HTML. Other errors leave lastErrorHtml
		// unchanged.
		if (status == -3 || status == -1) {
			owner.lastErrorHtml = html;
		}
	}

	@Override
	public final void onDownloadComplete(TrackInfo2 trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

}
