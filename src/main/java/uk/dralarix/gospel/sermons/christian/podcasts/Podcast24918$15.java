/*
 * A download listener for one audio item that passes track info on to the podcast screen; an error
 * with status code -3 or -1 records the URL in lastBadHtml.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24918$15 implements TrackInfoDownloader.DownloadListener2 {

	private final Podcast24918 podcast;
	private final AudioItem audioItem;

	Podcast24918$15(Podcast24918 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public final void onError(String url, int statusCode) {
		if (statusCode==-3 || statusCode==-1) {
			this.podcast.lastBadHtml = url;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 track) {
		this.podcast.showTrackInfo(this.audioItem, track);
	}
}
