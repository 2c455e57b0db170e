/*
 * Passes download callbacks for one AudioItem back to its Podcast39665 owner.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39665$15 implements Downloader.DownloadListener2 {
	final Podcast39665 owner;

	final AudioItem item;

	Podcast39665$15(Podcast39665 podcast, AudioItem audioItem) {
		owner = podcast;
		item = audioItem;
	}

	@Override
	public final void onError(String url, int errno) {
		// Only codes -3 and -1 store the URL in lastBadHtml; others are dropped.
		if (errno == -3 || errno == -1) {
			owner.lastBadHtml = url;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		owner.showTrackInfo(item, info);
	}
}
