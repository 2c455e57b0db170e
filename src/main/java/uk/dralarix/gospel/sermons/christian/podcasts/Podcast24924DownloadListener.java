/*
 * Forwards download results for one audio item back to its Podcast24924. Error codes -3 and -1
 * store the HTML in lastBadHtml, and all other codes are ignored.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24924DownloadListener implements TrackInfoDownloader.DownloadListener2 {

	private final Podcast24924 podcast;
	private final AudioItem audioItem;

	Podcast24924DownloadListener(Podcast24924 podcastInstance, AudioItem item) {
		this.podcast = podcastInstance;
		this.audioItem = item;
	}
	
	@Override
	public final void onDownloadError(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1)
			podcast.lastBadHtml = html;
	}

	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
		Podcast24924.access$2600(podcast, audioItem, trackInfo);
	}

}
