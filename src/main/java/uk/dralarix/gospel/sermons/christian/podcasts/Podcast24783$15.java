/*
 * Download listener for one activity and audio item: for error types -1 and -3 it stores the
 * returned HTML on the activity, and loaded track info goes to Podcast24783.showTrackInfo.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24783$15 implements Downloader.DownloadListener2 {

	final Podcast24783 activity;
	final AudioItem item;
	
	Podcast24783$15(Podcast24783 podcast, AudioItem item) {
		this.activity = podcast;
		this.item = item;
	}
	
	@Override
	public final void onError(String html, int errorType) {
		if (errorType == -1 || errorType == -3) {
			activity.lastBadHtml = html;
		}
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo2 trackInfo2) {
		Podcast24783.showTrackInfo(this.activity,this.item,trackInfo2);
	}
}
