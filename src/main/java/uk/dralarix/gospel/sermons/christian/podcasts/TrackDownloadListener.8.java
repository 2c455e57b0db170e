package uk.dralarix.gospel.sermons.christian.podcasts;

final class TrackDownloadListener implements Downloader.DownloadListener2 {

	final Podcast24916 podcast;
	final AudioItem item;

	TrackDownloadListener(Podcast24916 p, AudioItem i) {
		this.podcast = p;
		this.item = i;
	}

	@Override
	public final void onError(String error, int errorCode) {
		// Only error codes -3 and -1 update lastError. Other codes are ignored and leave the
		// previous message.
		if (errorCode == -3 || errorCode == -1) {
			podcast.lastBadHtml = error;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		podcast.showTrackInfo(this.item, trackInfo);
	}

}
