package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Listener for track info downloads: keeps the result of an error with
 * status -3 or -1 and shows the track info once it arrives
 */
final class Podcast24856TrackDownloadListener implements Downloader.DownloadListener2 {
	
	final Podcast24856 podcast;
	final AudioItem item;
	
	Podcast24856TrackDownloadListener(Podcast24856 podcast, AudioItem item) { 
		this.podcast = podcast; 
		this.item = item; 
	}
	
	@Override
	public final void onError(final String result, int status) {
		
		// Only these two statuses store the result. Other errors leave lastBadHtml unchanged.
		if (status == -3 || status == -1) {
			
			podcast.lastBadHtml = result;
			
		}
		
	}
	
	@Override
	public final void onInfo(TrackInfo2 trackInfo2) {
		
		podcast.showTrackInfo(item, trackInfo2);
		
	}
								
}
