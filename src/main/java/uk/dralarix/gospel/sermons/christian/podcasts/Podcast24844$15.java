/*
 * Download listener for one audio item: on success it passes the item and the fetched TrackInfo2
 * to a static Podcast24844 method, and on error codes -3 or -1 it keeps the returned HTML in the
 * podcast's errorHtml.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24844$15 implements TrackInfoFetcher.DownloadListener2 {
	final Podcast24844 podcast;
	final AudioItem val$item;

	Podcast24844$15(Podcast24844 podcast, AudioItem paramAudioItem) {
		this.podcast = podcast;
		val$item = paramAudioItem;
	}

	@Override
	public final void onError(String html, int errno) {
		if ((errno == -3)
				|| (errno == -1)) {
			podcast.errorHtml = html;
		}
	}

	@Override
	public final void onSuccess(TrackInfo2 trackinfo) {
		Podcast24844.access$2600(podcast, val$item, trackinfo);
	}
}
