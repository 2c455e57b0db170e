/*
 * Fills the podcast's track-info fields from the item's title and description, blanks the rest,
 * refreshes the views and shows dialog 2 after removing dialog 3.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class ShowEmptyTrackInfoRunnable implements Runnable {

	final Podcast24868 podcast;
	final AudioItem item;
	
	ShowEmptyTrackInfoRunnable(Podcast24868 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.clearTrackInfo();
		podcast.prepareTrackInfoDialog();
		// Set after the clear and prepare calls, so any reset they do happens first.
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
