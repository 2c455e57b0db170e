package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24916TrackDownloadListener implements Downloader.DownloadListener2 {

	final Podcast24916 podcast;
	final AudioItem item;

	Podcast24916TrackDownloadListener(Podcast24916 screen, AudioItem audioItem) {
		this.podcast = screen;
		this.item = audioItem;
	}

	@Override
	public final void onError(String uri, int errorCode) {
		// Only ERROR_PAGE and ERROR_DOWNLOAD record the stream's uri in lastBadHtml. Other codes
		// are ignored and leave the previous one.
		if (errorCode == Downloader.ERROR_PAGE || errorCode == Downloader.ERROR_DOWNLOAD) {
			podcast.lastBadHtml = uri;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		podcast.showTrackInfo(this.item, trackInfo);
	}

}
