/*
 * Download listener for one AudioItem: a DownloadedTrackInfo is passed with the activity and item
 * to the static Podcast25016.showTrackInfo, and errors -3 and -1 keep their text in
 * activity.lastBadHtml.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast25016TrackInfoDownloadListener implements Downloader.DownloadListener2 {
	
	Podcast25016TrackInfoDownloadListener(Podcast25016 podcast, AudioItem item) {
		activity = podcast;
		audioItem = item;
	}
	
	Podcast25016 activity;
	AudioItem audioItem;
	
	@Override
	public final void onError(String s, int code) {
		if (code == -3 || code == -1) {
			activity.lastBadHtml = s;
			return;
		}
	}

	@Override
	public final void onDownloaded(DownloadedTrackInfo trackinfo) {
		Podcast25016.showTrackInfo(activity, audioItem, trackinfo);
	}
}
