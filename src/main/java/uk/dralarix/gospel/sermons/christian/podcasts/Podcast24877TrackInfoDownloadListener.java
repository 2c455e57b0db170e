package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * 
 * Listener class for getting notification that a download has completed.
 *
 */
final class Podcast24877TrackInfoDownloadListener implements Downloader.DownloadListener2 {
	final Podcast24877 activity;
	final AudioItem item;
	Podcast24877TrackInfoDownloadListener(Podcast24877 podcast24877, AudioItem item)
	{
		this.activity = podcast24877;
		this.item = item;
	}
	/**
	 * Only results -3 and -1 record the path in failedDownloadPath. Any other result is ignored
	 * here.
	 */
	@Override
	public final void onDownloadResult(String filePath, int result) {
		// Receives the result of a download operation.
		if (result == -3 ||
				result == -1) {
			activity.failedDownloadPath = filePath;
		}	
	}
	@Override
	public final void onTrackInfoDownloaded(TrackInfoDownload trackInfoDownload) {
		// Loading is handed to the activity along with the item that was downloaded.
		Podcast24877.startTrackInfoLoad(activity, item, trackInfoDownload);
	}
}
