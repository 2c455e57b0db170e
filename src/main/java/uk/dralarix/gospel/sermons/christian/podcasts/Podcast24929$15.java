/*
 * A listener for one Podcast24929 and AudioItem: it keeps error HTML for two error codes and
 * passes track info and the item on to Podcast24929.access$2600.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24929$15 implements TrackInfoDownloader.DownloadListener2 {
	final Podcast24929 podcast;
	final AudioItem pitem;

	Podcast24929$15(Podcast24929 podcast, AudioItem item) {
		this.podcast = podcast;
		this.pitem = item;
	}

	@Override
	public final void onError(String errorHtml, int error) {
		// Any other error code is ignored and leaves lastErrorHtml unchanged.
		if ((error == -3) || (error == -1)) {
			podcast.lastErrorHtml = errorHtml;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		Podcast24929.access$2600(this.podcast, this.pitem, trackInfo);
	}
}
