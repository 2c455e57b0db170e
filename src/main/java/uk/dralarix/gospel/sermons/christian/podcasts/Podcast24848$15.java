/*
 * Download listener for one podcast and audio item. A result code of -3 or -1 stores the
 * downloaded string in the podcast's lastBadHtml, and track info is passed with the item to
 * Podcast24848.access$2600.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24848$15 implements Downloader.DownloadListener2 {
	final Podcast24848 podcast;
	final AudioItem item;

	Podcast24848$15(final Podcast24848 podcast24848, final AudioItem audioItem) {
		super();
		this.podcast = podcast24848;
		this.item = audioItem;
	}

	@Override
	public final void onDownloadResult(final String downloadString, final int downloadResult) {
		if (-3 == downloadResult || -1 == downloadResult)
			podcast.lastBadHtml = downloadString;
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 track) {
		Podcast24848.access$2600(podcast, item, track);
	}
}
