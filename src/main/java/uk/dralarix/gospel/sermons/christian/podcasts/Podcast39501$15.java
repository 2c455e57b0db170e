/*
 * Passes a track-info download result for one AudioItem to its Podcast39501 activity through
 * access$2600, and keeps the HTML of some failures.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39501$15
		implements TrackInfoDownloader.DownloadListener2 {

	final Podcast39501 podcast;
	final AudioItem item;

	Podcast39501$15(Podcast39501 activity, AudioItem i) {
		podcast = activity;
		item = i;
	}

	@Override
	public final void onFailure(String html, int response) {
		// Only response codes -3 and -1 store the html in lastBadHtml; other failures are ignored.
		if (response == -3 || response == -1) {
			podcast.lastBadHtml = html;
		}
	}

	@Override
	public final void onResult(TrackInfo2 info) {
		Podcast39501.access$2600(podcast, item, info);
	}
}
