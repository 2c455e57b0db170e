/*
 * Relays download callbacks for one audio item to its Podcast24896 activity. Status codes -3 and
 * -1 store the accompanying string in lastBadHtml, and track info is passed on together with the
 * item.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

// Receive information downloaded for an audio item
final class Podcast24896$15 implements Downloader.DownloadListener2 {
	final Podcast24896 podcast;
	final AudioItem item;

	Podcast24896$15(Podcast24896 paramPodcast, AudioItem paramAudioItem) {
		this.podcast = paramPodcast;
		this.item = paramAudioItem;
	}

	@Override
	public final void onStatus(String paramString, int paramInt)     {
		// Any status code other than these two is ignored.
		if ((paramInt != -3) && (paramInt != -1)) {
			return;
		}
		podcast.lastBadHtml = paramString;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		Podcast24896.access$2600(podcast, item, trackInfo);
	}
}
