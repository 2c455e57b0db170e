package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Listener that remembers the URL of a failed track and passes
 * received track details on.
 *
 */
final class Podcast24893$15 implements Downloader.DownloadListener2 {
	final Podcast24893 podcast;
    final AudioItem item;
    
    Podcast24893$15(final Podcast24893 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

	@Override
	public void onResponse(final String audioUrl,
			   final int responseCode) {
		// Only codes -3 and -1 record the URL; other codes are ignored.
		if ((responseCode == -3) || (responseCode == -1)) {
			podcast.lastBadHtml = audioUrl;
		}
	}

	@Override
	public void onTrackInfo(final TrackInfo2 track) {
		// Details go on to the Podcast24893 instance unchanged.
		podcast.startTrackInfo(item, track);
	}
}
