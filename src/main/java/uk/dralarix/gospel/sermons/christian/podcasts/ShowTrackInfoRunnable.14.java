package uk.dralarix.gospel.sermons.christian.podcasts;

final class ShowTrackInfoRunnable implements Runnable {
    private final Podcast24888 owner;
    private final AudioItem item;
    
    ShowTrackInfoRunnable(Podcast24888 owner, AudioItem item) { 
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
        owner.applyTrackInfo();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
