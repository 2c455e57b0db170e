/*
 * Callback that replaces the waiting dialog with the track information dialog, filling the
 * podcast's trackInfo fields from the item and the received TrackInfo.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24709$16 implements TrackInfoCallback {
	
	final Podcast24709 podcast;
    final AudioItem item;
    
	Podcast24709$16(Podcast24709 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoReceived(TrackInfo value) {
    	podcast.removeDialog(3); // Dialog shown while getting track info
    	Podcast24709.access$4300(podcast);
    	podcast.trackInfoTitle = item.title;
	    // A null TrackInfo still opens the dialog, with artist, album and year left blank.
	    if (value != null) {
	    	podcast.trackInfoArtist = value.artist;
	    	podcast.trackInfoAlbum = value.album;
	    	podcast.trackInfoYear = value.year;
	    } else {
	    	podcast.trackInfoArtist = "";
	    	podcast.trackInfoAlbum = "";
	    	podcast.trackInfoYear = "";
	    }
    	// The shoutcast text is always cleared, and the description comes from the item rather
    	// than the received info.
    	podcast.trackInfoShoutcast = "";
    	podcast.trackInfoDescription = item.description;
    	Podcast24709.access$4000(podcast);
    	podcast.showingTrackInfo = true;
    	Podcast24709.access$4500(podcast);
    	podcast.showDialog(2); // Track information dialog
	}
}
