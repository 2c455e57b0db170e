/*
 * Download listener bound to a Podcast24715 and an AudioItem. For response codes -3 and -1 it
 * keeps the response text in the activity's lastHtml, and it passes track info together with the
 * item to Podcast24715.access$2600.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24715$15 implements Downloader.DownloadListener2 {
	final Podcast24715 this$0;
	final AudioItem item;

	Podcast24715$15(final Podcast24715 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onResponse(final String lastHtml, final int n) {
		if (n == -3 || n == -1) {
			this.this$0.lastHtml = lastHtml;
		}
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 trackInfo2) {
		Podcast24715.access$2600(this.this$0, this.item, trackInfo2);
	}
}
