/*
 * Shows dialog 2 on owner for one item without looked-up tags. Title and description come from the
 * item, and artist, album, year and shoutcast are blanked.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24888ShowTrackInfoRunnable implements Runnable {
    private final Podcast24888 owner;
    private final AudioItem item;
    
    Podcast24888ShowTrackInfoRunnable(Podcast24888 owner, AudioItem item) { 
    	this.owner = owner;
    	this.item = item;
    }
    
	@Override
	public final void run() {
		// Works like a lookup with no result, except that prepareTrackInfoDialog runs before the
		// fields are set.
		owner.removeDialog(3);
		owner.finishTrackInfoLookup();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
        // Called only once all six fields hold this item's values, and before showingTrackInfo is
        // set and dialog 2 opens.
        owner.applyTrackInfo();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
