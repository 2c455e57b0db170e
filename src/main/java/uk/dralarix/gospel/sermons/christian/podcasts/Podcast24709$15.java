/*
 * Download listener bound to one Podcast24709 and AudioItem; it keeps the HTML from certain errors
 * and hands downloaded track info to access$2600.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24709$15 implements Downloader.DownloadListener2 {
	
	final Podcast24709 podcast;
    final AudioItem item;
    
	Podcast24709$15(Podcast24709 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onError(String html, int errorCode) {
	    // Only codes -3 and -1 store the HTML; other codes are ignored.
	    if (errorCode == -3 || errorCode == -1) {
	    	podcast.lastBadHtml = html;
	    }
	}

	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
		Podcast24709.access$2600(podcast, item, trackInfo);
	}
}
