/*
 * Listener for one AudioItem's TrackInfoDownloader request: on completion it passes the result to
 * Podcast24812.showTrackInfo, and on error it keeps the error string in lastBadHtml.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24812$15 implements TrackInfoDownloader.DownloadListener2 {

	Podcast24812$15(Podcast24812 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String s, int code) {
		// Other error codes are ignored.
		if (code == -3 || code == -1)
			activity.lastBadHtml = s;
	}

	@Override
	public final void onComplete(TrackInfo2 trackinfo) {
		Podcast24812.showTrackInfo(activity, item, trackinfo);
	}

	private final Podcast24812 activity;
	private final AudioItem item;
}
