package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Track info listener for track metadata download.
 */
final class Downloader_TrackMetadataRetriever implements Downloader.DownloadListener2 {

	/** The activity showing the track info. */
	private final Podcast39684 activity;

	/** The item whose track details are being downloaded. */
	private final AudioItem item;

	/**
	 * Instantiate a track metadata retriever object.
	 * 
	 * @param activity
	 *            the activity showing the track info.
	 * @param item
	 *            the item to which the track details being downloaded belong.
	 */
	Downloader_TrackMetadataRetriever(final Podcast39684 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Other response codes are ignored.
	 */
	@Override
	public final void onDownloadResult(String urlString, int responseCode) {
		// Remember the string reported for the result codes -3 and -1.
		if (responseCode == -3 || responseCode == -1) {
			// Overwrites any earlier value, so only the latest such string is kept.
			activity.lastBadHtml = urlString;
		}
	}

	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 trackInfo2) {

		// Uses the item captured at construction, not anything from the download.
		activity.doDisplayTrackInfo(item, trackInfo2);
	}
}
