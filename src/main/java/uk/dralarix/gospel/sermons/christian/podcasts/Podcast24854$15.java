/*
 * Download listener bound to one podcast screen and audio item: it stores the URL in
 * podcast.lastUrl for message ids -3 and -1 only, and passes track info to showTrackInfo with the
 * item.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24854$15 implements Downloader.DownloadListener2 {
    final Podcast24854 podcast;
	
    final AudioItem item;

	Podcast24854$15(Podcast24854 podcast, AudioItem item) {
        this.podcast=podcast;
        this.item=item;
	}

	@Override
	public final void onMessage(String url, int msgId) {
		if (msgId == -3 || msgId == -1) {
			podcast.lastUrl = url;
		}
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		podcast.showTrackInfo(item, trackInfo);
	}
}
