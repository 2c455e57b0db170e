/*
 * Download listener tied to one Podcast24937 screen and one AudioItem. On status code -3 or -1 it
 * keeps the returned HTML in lastBadHtml, and it passes each track info, with the item, to
 * access$2600.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24937$15 implements Downloader.DownloadListener2 {
	final AudioItem val$item;
	final Podcast24937 this$0;

	Podcast24937$15(Podcast24937 paramPodcast24937, AudioItem paramAudioItem) {
		this.this$0 = paramPodcast24937;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onResponse(String paramHtml, int paramStatusCode) {
		if ((paramStatusCode == -3) || (paramStatusCode == -1))
			this.this$0.lastBadHtml = paramHtml;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 paramTrackInfo2) {
		Podcast24937.access$2600(this.this$0, this.val$item, paramTrackInfo2);
	}
}
