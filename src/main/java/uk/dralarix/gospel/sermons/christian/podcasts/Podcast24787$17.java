/*
 * Runnable that shows the track info dialog using only the item's title and description, with
 * every other track field left empty.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24787$17 implements Runnable {
	final Podcast24787 podcast;
	final AudioItem item;

	Podcast24787$17(Podcast24787 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3); // wait dialog
		podcast.clearTrackInfoView();
		podcast.clearAdAnchors();
		podcast.trackTitle = item.title;
		// These fields are emptied so nothing from a track shown before carries over.
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		podcast.updateTrackInfoView();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2); // track info dialog
	}

}
