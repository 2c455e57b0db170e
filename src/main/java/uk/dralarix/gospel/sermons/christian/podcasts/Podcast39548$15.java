/*
 * Download listener tied to one track. On an error with response code -3 or -1 it saves the body
 * on the outer activity, and it passes any received data to the outer activity together with the
 * track.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39548$15
implements Downloader.DownloadListener2 {
	final Podcast39548 outer;
	final AudioItem track;

	Podcast39548$15(final Podcast39548 _this, final AudioItem track) {
		this.outer = _this;
		this.track = track;
	}

	@Override
	public final void onTrackError(final String bodyString,
			final int responseCode) {
		// Any other error code is ignored.
		if ((responseCode == -3) || (responseCode == -1)) {
			this.outer.lastBadHtml = bodyString;
		}
	}

	@Override
	public final void onTrackData(final TrackInfo2 info) {
		Podcast39548.access$2600(this.outer, this.track, info);
	}
}
