/*
 * Runnable that opens track info dialog 2 for one AudioItem when no tag data is available. It
 * resets and prepares the dialog, fills title and description, empties the other fields and
 * refreshes the views.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24856TrackInfoFallbackRunnable implements Runnable {
	
	final Podcast24856 podcast;
	final AudioItem item;
	
	Podcast24856TrackInfoFallbackRunnable(Podcast24856 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		podcast.removeDialog(3);
		
		podcast.resetTrackInfo();

        podcast.prepareTrackInfoDialog();

        // set title below, no information on artist, album, year, shoutcast or description
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		// The views are refreshed only after every field has its value.
		podcast.refreshTrackInfoViews();

		podcast.showingTrackInfo = true;

		podcast.showDialog(2);
	}
}
