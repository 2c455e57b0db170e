package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24792$16 implements TrackInfoCallback {
	/**
	 * Enclosing activity.
	 */
	final Podcast24792 podcast;

	/**
	 * {@code AudioItem} that holds the data that don't vary from one 
	 * metadata provider to another.
	 */
	final AudioItem item;

	Podcast24792$16(
			Podcast24792 podcast,
			AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo info) {

    	// Dismiss the "getting info" dialog.
		podcast.removeDialog(3);

    	// Fields are cleared first. A null info then leaves artist, album and year empty rather
    	// than null, and shoutcast is always empty.
    	Podcast24792.clearTrackInfoFields(podcast);
    	podcast.trackInfoTitle = item.title;
		if(info != null) {
	    	podcast.trackInfoArtist = info.artist;
	    	podcast.trackInfoAlbum = info.album;
	    	podcast.trackInfoYear = info.year;
		} else {
	    	podcast.trackInfoArtist = "";
	    	podcast.trackInfoAlbum = "";
	    	podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

    	// Repaint in order to show the updated track info after new display 
    	// data have been set in the class members.
    	Podcast24792.refreshTrackInfoView(podcast);
    	
    	// Indicate that we're showing the track info.
    	podcast.showingTrackInfo = true;
		
		// Prepare the track info dialog.
		Podcast24792.prepareTrackInfoDialog(podcast);
    	
		// Show the track info dialog.
		podcast.showDialog(2);
	}
}
