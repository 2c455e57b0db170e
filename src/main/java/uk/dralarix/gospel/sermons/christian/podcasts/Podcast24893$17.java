package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Shows the track information dialog with only the audio item's
 * own title and description.
 *
 */
final class Podcast24893$17 implements Runnable {
	final Podcast24893 podcast;
    final AudioItem item;
    
    Podcast24893$17(final Podcast24893 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public void run() {
		// Used when no details are fetched: every field but title and description is blank.
		podcast.removeDialog(3); // please-wait dialog
		podcast.releaseSpinnerPlayButton();
		// The spinner is released and then taken again at once.
		podcast.acquireSpinnerPlayButton();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.showTrackInformation();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2); // track info dialog
	}
}
