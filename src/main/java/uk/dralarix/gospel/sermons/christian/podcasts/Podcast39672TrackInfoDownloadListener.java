/*
 * Listener for a track-info download about one AudioItem: a TrackInfo2 is passed to
 * Podcast39672.access$2600 with podcast and item, and a status message is stored in
 * podcast.lastHtml only when the status is -3 or -1.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Receives the track info download results for an audio item.
 */
final class Podcast39672TrackInfoDownloadListener implements Downloader.DownloadListener2 {
	final Podcast39672 podcast;
	final AudioItem item;
	Podcast39672TrackInfoDownloadListener(Podcast39672 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 trackInfo2) {
		Podcast39672.access$2600(podcast, item, trackInfo2);
	}
	
    @Override
    public final void onStatus(String message, int downloadStatus) {
    	if (downloadStatus == -3
    			|| downloadStatus == -1) {
             podcast.lastHtml = message;	
    	}
    }
}
