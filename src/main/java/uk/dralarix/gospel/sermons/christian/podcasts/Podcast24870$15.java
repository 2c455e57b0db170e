/*
 * Listener bound to one owner and audio item: file errors with code -3 or -1 keep their message in
 * owner.lastBadHtml, other codes are ignored, and track results go to Podcast24870.access$2600
 * with the item.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24870$15 implements TrackInfoDownloader.DownloadListener2 {
	final Podcast24870 owner;
	final AudioItem item;

	Podcast24870$15(Podcast24870 podcast, AudioItem audioItem) {
		owner = podcast;
		item = audioItem;
	}

	@Override
	public final void onFileError(String message, int code) {
		if ((code == -3) || (code == -1))
			owner.lastBadHtml = message;
	}

	@Override
	public final void onTrackResult(TrackInfo2 trackInfo) {
		Podcast24870.access$2600(owner, item, trackInfo);
	}
}
