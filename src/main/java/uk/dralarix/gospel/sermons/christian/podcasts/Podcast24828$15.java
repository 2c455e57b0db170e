/*
 * A download listener bound to one screen and one audio item: for error codes -3 or -1 it keeps
 * the HTML on the screen's lastBadHtml, and ready info goes to showTrackInfo.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24828$15 implements Downloader.DownloadListener2 {

	final Podcast24828 podcast;
	final AudioItem item;

	Podcast24828$15(Podcast24828 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloadError(String html, int error) {
		// Any other error code is ignored.
		if (error == -3 || error == -1) {
			podcast.lastBadHtml = html;
		}
	}
	@Override
	public final void onInfoReady(TrackInfo2 info) {
		podcast.showTrackInfo(item, info);
	}
}
