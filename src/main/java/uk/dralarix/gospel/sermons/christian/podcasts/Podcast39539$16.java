/*
 * Track details callback for one AudioItem that fills the outer Podcast39539's trackInfo fields
 * and opens dialog 2. Title and description always come from the item; artist, album and year come
 * from the TrackInfo when one arrives and are blank otherwise.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39539$16
implements TrackInfoCallback {

	final Podcast39539 this$0;
	final AudioItem val$item;
	
	Podcast39539$16(Podcast39539 podcast39539, final AudioItem audioItem) {
	    this$0 = podcast39539;
	    val$item = audioItem;
	    
	}

	@Override
	public final void onTrackDetails(TrackInfo trackInfo) {
		// dismiss the track info progress dialog
		this$0.removeDialog(3);
	    Podcast39539.access$4300(this$0);
		this$0.trackInfoTitle = val$item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year set to empty
        // strings.
        if(trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both paths.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
		Podcast39539.access$4000(this$0);
        // showingTrackInfo and every trackInfo field are set before showDialog(2) is called.
        this$0.showingTrackInfo = true;
        Podcast39539.access$4500(this$0);
        // track info dialog
        this$0.showDialog(2);
	    
	}

}
