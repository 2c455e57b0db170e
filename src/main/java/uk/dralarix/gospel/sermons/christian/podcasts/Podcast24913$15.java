/*
 * Download callback tied to one audio item: it stores the path of some failed downloads on the
 * podcast and passes track details on for display.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import uk.dralarix.gospel.sermons.christian.podcasts.Downloader.DownloadListener2;

/**
 * Adapts DownloadListener to give access to onError(String path, int error):
 *
 */
final class Podcast24913$15 implements DownloadListener2 {
	final Podcast24913 podcast;
	final AudioItem val$item;
	Podcast24913$15(Podcast24913 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		val$item = audioItem;
	}

	@Override
	public final void onError(String path, int error) {
		// Only error codes -3 and -1 record the path; any other code is ignored.
		if (error == -3 || error == -1) {
			podcast.lastBadHtml = path;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo2) {
		podcast.showTrackInfo(val$item, trackInfo2);
	}
}
