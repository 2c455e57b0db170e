/*
 * Routes download results for one item to podcast. A track info result opens the dialog through
 * showTrackInfoDialog with that item, and error responses may keep their HTML.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24889TrackInfoDownloadListener implements Downloader.DownloadListener2 {
	final Podcast24889 podcast;
	final AudioItem item;
	
	/**
	 * Both fields are final, so the listener stays bound to one podcast and one item.
	 */
	Podcast24889TrackInfoDownloadListener(Podcast24889 podcast, AudioItem audioItem) {
		super();
		this.podcast = podcast;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		podcast.showTrackInfoDialog(item, trackInfo);
	}
	
	@Override
	public final void onResponse(String html, int code) {
		// Only codes -3 and -1 keep the response body; other codes are ignored.
		if (code == -3 || code == -1) {
			podcast.lastBadHtml = html;
		}
	}
}
