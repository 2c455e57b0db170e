/*
 * Closes dialog 3 and clears earlier track state with resetTrackInfo and dismissTrackInfoProgress.
 * It then fills the six track fields from the item and opens dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Shows only the item's own title and description, with artist, album and year left empty.
 */
final class Podcast39675ShowTrackInfoRunnable implements Runnable {
	private final Podcast39675 podcast;
	private final AudioItem item;
	
	Podcast39675ShowTrackInfoRunnable(final Podcast39675 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		podcast.dismissTrackInfoProgress();
		
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		
		// Runs only after all six fields are assigned, so the views are updated with this item
		// rather than a previous track.
		podcast.updateTrackInfoViews();

		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
