package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Sets the same field values that Podcast24792$16 sets for a null TrackInfo: only the item's own
 * title and description.
 */
final class Podcast24792$17 implements Runnable {
	/**
	 * Enclosing activity.
	 */
	final Podcast24792 podcast;

	/**
	 * {@code AudioItem} that holds the data that don't vary from one 
	 * metadata provider to another.
	 */
	final AudioItem item;

	Podcast24792$17(
			Podcast24792 podcast,
			AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {

    	// Dismiss the "getting info" dialog.
		podcast.removeDialog(3);

    	// Clearing happens before the dialog is prepared, so preparation never sees the previous
    	// item's data.
    	Podcast24792.clearTrackInfoFields(podcast);
		
		// Prepare the track info dialog.
		Podcast24792.prepareTrackInfoDialog(podcast);

		// Show only the data of the item itself.
    	podcast.trackInfoTitle = item.title;
    	podcast.trackInfoArtist = "";
    	podcast.trackInfoAlbum = "";
    	podcast.trackInfoYear = "";
    	podcast.trackInfoShoutcast = "";
    	podcast.trackInfoDescription = item.description;
    	
    	// Repaint in order to show the updated track info after new display 
    	// data have been set in the class members.
    	Podcast24792.refreshTrackInfoView(podcast);
    	
    	// Indicate that we're showing the track info.
    	podcast.showingTrackInfo = true;
    	
		// Show the track info dialog.
		podcast.showDialog(2);
    }
}
