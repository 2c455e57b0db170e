/*
 * Hands a track-info download for one AudioItem back to Podcast24810: text from statuses -3 and -1
 * goes to lastBadHtml, and a TrackInfo2 goes with the item to startTrackInfo.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24810TrackInfoDownloadListener implements Downloader.DownloadListener2 {
	Podcast24810TrackInfoDownloadListener(Podcast24810 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	final Podcast24810 activity;
	final AudioItem item;

	@Override
	public final void onDownloadStatus(String msg, int status) {
		// Other statuses, such as -2, leave lastBadHtml untouched.
		if (status == -3 || status == -1)
			activity.lastBadHtml = msg;
	}

	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 info) {
		activity.startTrackInfo(item, info);
	}
}
