package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Download listener for one track item. It records failing URLs and shows track info when it
 * arrives.
 */
final class Podcast24787$15 implements Downloader.DownloadListener2 {
	final Podcast24787 podcast;
	final AudioItem item;

	Podcast24787$15(Podcast24787 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	// Called when an error occurs getting the requested information.
	@Override
	public final void onFileError(String url, int errCode) {
		// Only codes -3 and -1 store the URL as lastBadHtml. Other error codes are ignored.
		if ((errCode == -3) || (errCode == -1)) {
			// Remember the text for these error codes.
			Podcast24787 activity = podcast;
			activity.lastBadHtml = url;
		} // end if
	}

	// Called when track info is received.
	@Override
	public final void onItemReady(TrackInfo2 ti) {
		// Got the information, so show it to the user.
		podcast.showTrackInfo(item, ti);
	}

}
