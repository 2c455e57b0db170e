/*
 * Shows dialog 2 for an item with no downloaded details. It takes only the title and description
 * from the item, blanks the other fields, and refreshes before showing.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/** Shows the item info dialog without any downloaded track details */
final class Podcast24828$17 implements Runnable {
	final Podcast24828 podcast;
	final AudioItem item;
	Podcast24828$17(Podcast24828 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.clearTrackInfoState();
		// The info panel is hidden before the fields change here, whereas the track-info callback
		// hides it after refreshing.
		podcast.hideTrackInfoPanel();
		podcast.trackTitle = item.title;
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		podcast.refreshTrackInfo();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
