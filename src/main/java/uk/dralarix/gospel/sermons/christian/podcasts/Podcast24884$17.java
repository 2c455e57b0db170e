package uk.dralarix.gospel.sermons.christian.podcasts;

// Handler runnable which displays dialog with item details
final class Podcast24884$17 implements Runnable {
	
	final Podcast24884 owner;
	final AudioItem item;
	
	Podcast24884$17(final Podcast24884 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item; 
	}
	
	@Override
    public final void run() {
    	// Shows the item's own title and description with all looked-up fields blank.
    	owner.removeDialog(3);
		
		// Display dialog with track details
		owner.dismissTrackInfoDialog();
		// Stop any playing audio
		owner.quitPlayer();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.createTrackInfoDialog();
		owner.showingTrackInfo = true;
		// showingTrackInfo is set before the dialog is shown.
		owner.showDialog(2);		    			    	
	}
}
