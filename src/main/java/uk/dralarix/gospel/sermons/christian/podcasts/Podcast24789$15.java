package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24789$15 implements Downloader.DownloadListener2 {
	final Podcast24789 podcast;

	final AudioItem audioItem;

	/**
	 * Constructor passes in reference to {@link Podcast24789}.
	 *
	 * @param podcast is a reference to the {@link Podcast24789}.
	 * @param audioItem is the {@link AudioItem} being handled.
	 */
	Podcast24789$15(Podcast24789 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public final void onError(String fileContents, int err) {
		// Only codes -3 and -1 keep the returned contents; other codes leave lastBadHtml
		// unchanged.
		if (err == -3 ||
				err == -1) {
			// Keep the content returned with the error
			podcast.lastBadHtml = fileContents;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		podcast.onTrackInfoReady(audioItem, trackInfo);
	}
}
