/*
 * Runnable that shows track info for one AudioItem from the item alone: it dismisses dialog 3,
 * fills title and description from the item, blanks artist, album, year and shoutcast, and opens
 * dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39539$17
implements Runnable {

	final Podcast39539 this$0;
	final AudioItem val$item;
	
	Podcast39539$17(Podcast39539 podcast39539, final AudioItem audioItem) {
	    this$0 = podcast39539;
	    val$item = audioItem;
	    
	}
	
	@Override
	public final void run() {
	    // dismiss the track info progress dialog
	    this$0.removeDialog(3);
	    Podcast39539.access$4300(this$0);
	    // Unlike Podcast39539$16, this calls access$4500 before the fields are set rather than
	    // after access$4000.
	    Podcast39539.access$4500(this$0);
	    this$0.trackInfoTitle = val$item.title;
	    this$0.trackInfoArtist = "";
	    this$0.trackInfoAlbum = "";
	    this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Podcast39539.access$4000(this$0);
	    this$0.showingTrackInfo  = true;
	    // track info dialog
	    this$0.showDialog(2);
	}

}
