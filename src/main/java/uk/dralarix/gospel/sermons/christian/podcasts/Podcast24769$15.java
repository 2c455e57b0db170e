/*
 * Download listener for one AudioItem of a Podcast24769: result codes -3 and -1 record the URL in
 * lastBadHtml, and other codes are ignored, while success passes the item and TrackInfo2 to
 * access$2600.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24769$15 implements Downloader.DownloadListener2 {

	final AudioItem item;
	final Podcast24769 podcast;

	Podcast24769$15(Podcast24769 podcast, AudioItem item) {
		super();
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onError(String url, int result) {
		switch (result) {
		case -3:
		case -1:
			this.podcast.lastBadHtml = url;
			break;
		}
	}

	@Override
	public final void onSuccess(TrackInfo2 info) {
		Podcast24769.access$2600(this.podcast, this.item, info);
	}

}
