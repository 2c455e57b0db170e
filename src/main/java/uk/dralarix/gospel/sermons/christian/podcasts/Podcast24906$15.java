/*
 * A download listener tied to one Podcast24906 screen and one AudioItem: for error codes -3 and -1
 * it records the failing file path on the screen, and it forwards track info together with the
 * item.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24906$15 implements Downloader.DownloadListener2 {

	final Podcast24906 podcast;
	final AudioItem item;
	
	Podcast24906$15(Podcast24906 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	

    @Override
	public final void onError(String filePath, int error) {
        // Other error codes are ignored, leaving lastBadHtml as it was.
        if (error == -3 || error == -1)
        	podcast.lastBadHtml = filePath;
	}

    @Override
	public final void onInfo(TrackInfo2 trackInfo) {
    	Podcast24906.access$2600(podcast, item, trackInfo);
	}
}
