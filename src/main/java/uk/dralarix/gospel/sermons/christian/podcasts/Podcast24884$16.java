/*
 * When track details arrive, closes dialog 3 and any open track-info dialog, then copies the
 * item's title and description, plus the track's artist, album and year, into the owner's fields.
 * It builds the info dialog from those fields, stops playback and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

// Handler interface triggered when track details retrieved
final class Podcast24884$16 implements TrackInfoCallback {
	
	final Podcast24884 owner;
	final AudioItem item;
	
	Podcast24884$16(final Podcast24884 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item; 
	}
	
	@Override
    public final void onTrackDetails(TrackInfo trackInfo) {
    	owner.removeDialog(3);
		
		// Display dialog with track details
		owner.dismissTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;	
		}
		else {
			// Blanks replace a null result so the owner's fields keep no values from an earlier
			// track.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.createTrackInfoDialog();
		owner.showingTrackInfo = true;
		// Stop any playing audio
		owner.quitPlayer();
		owner.showDialog(2);		    			    	
	}
}
