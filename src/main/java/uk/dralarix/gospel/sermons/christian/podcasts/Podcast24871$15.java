/*
 * Handles a track info download for one audio item: a completed download is shown for that item,
 * and on status -1 or -3 the page is kept in lastBadHtml.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24871$15 implements TrackInfoDownloader.DownloadListener2 {
	final Podcast24871 podcast;
	final AudioItem item;

	Podcast24871$15(Podcast24871 _podcast, AudioItem _item) {
		podcast = _podcast;
		item = _item;
	}

	@Override
	public final void onFailure(String html, int status) {
		if (status == -3 || status == -1)
			podcast.lastBadHtml = html;
	}

	@Override
	public final void onComplete(TrackInfo2 trackInfo) {
		podcast.showTrackInfo(item, trackInfo);
	}
}
