/*
 * Closes dialog 3 and calls stopProgress and refreshViews, then shows dialog 2 with the item's own
 * title and description. Artist, album, year and shoutcast are blanked so that an earlier track's
 * values do not remain.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39673ShowTrackInfoRunnable implements Runnable {

	final Podcast39673 podcast;
	final AudioItem item;
	
	Podcast39673ShowTrackInfoRunnable(Podcast39673 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.stopProgress();
		podcast.refreshViews();
		podcast.trackTitle = item.title;
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		podcast.updateTrackInfo();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
