/*
 * Listens to one download for a Podcast24835 and item: error codes -3 and -1 store the message on
 * the podcast, other codes are ignored, and a completed download goes to access$2600.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24835$15 implements Downloader.DownloadListener2 {
	
	final Podcast24835 podcast; final AudioItem item;
	
	Podcast24835$15(Podcast24835 podcast, AudioItem item) {
		 this.podcast = podcast; this.item = item;
	}
	
	@Override
	public final void onDownloadError(String errorMessage, int errorCode) {
		 if ((errorCode == -3) || (errorCode == -1)) {
			 
			 podcast.downloadErrorMessage = errorMessage;
		 }
	}
	
	@Override
	public final void onDownloadComplete(DownloadResult result) {
		 Podcast24835.access$2600(podcast, item, result);
	}
}
