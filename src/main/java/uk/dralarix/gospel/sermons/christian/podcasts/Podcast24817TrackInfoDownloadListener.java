/*
 * Relays one AudioItem's track-info download to Podcast24817: html for codes -3 and -1 goes to
 * lastBadHtml, and a TrackInfo2 is passed with the item to startTrackInfo.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24817TrackInfoDownloadListener
		implements
			DownloadListener2 {

	private final Podcast24817 owner;
	private final AudioItem item;

	Podcast24817TrackInfoDownloadListener(Podcast24817 podcast,
			AudioItem audioItem) {
		this.owner = podcast;
		this.item = audioItem;
	}

	@Override
	public final void onError(String html, int code) {
		// Any other code, such as 0, is ignored.
		if ((code == -3) || (code == -1))
			this.owner.lastBadHtml = html;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		this.owner.startTrackInfo(this.item, info);
	}
}
