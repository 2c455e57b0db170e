/*
 * Fills the owner's track-info fields from the received TrackInfo and the bound item, then marks
 * track info as showing and opens dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39667$16 implements TrackInfoCallback {
	
	final Podcast39667 owner;
	
	final AudioItem item;
	
	Podcast39667$16(Podcast39667 f16owner, AudioItem f16item) {
		owner = f16owner;
		item = f16item;
	}
	
	@Override		
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Podcast39667.access$4300(owner);
		
		owner.trackInfoTitle = item.title;
		
		// A null TrackInfo gives empty strings, so values from an earlier track do not carry over.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		Podcast39667.access$4000(owner);
		
		// All the fields are set before showDialog(2), so the dialog is built from this item's
		// values.
		owner.trackInfoShowing = true;
		Podcast39667.access$4500(owner);
		owner.showDialog(2);
	}
}
