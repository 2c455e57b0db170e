package uk.dralarix.gospel.sermons.christian.podcasts;

// Receives either the track info or a download error for one audio item:
final class Podcast24892$15
		implements
			Downloader.DownloadListener2 {
	final Podcast24892 outer;
	final AudioItem item;

	Podcast24892$15(final Podcast24892 podcast2, final AudioItem item) {
		outer = podcast2;
		this.item = item;
	}

	@Override
	public final void onError(final String message, final int returnCode) {
		// Only return codes -3 and -1 keep the message in lastBadHtml. Any other error is ignored
		// here.
		if (returnCode == -3 || returnCode == -1) {
			outer.lastBadHtml = message;
		}
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 trackInfo) {
		Podcast24892.access$2600(outer, item, trackInfo);
	}
}
