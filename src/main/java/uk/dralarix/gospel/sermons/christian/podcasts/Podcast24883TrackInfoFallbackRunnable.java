/*
 * Shows track info built only from an audio item. run removes dialog 3 and calls resetTrackInfo
 * and prepareTrackDisplay. It then takes the title and description from the item, sets artist,
 * album, year and shoutcast to empty strings, and finally shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24883TrackInfoFallbackRunnable implements Runnable {
	
	final Podcast24883 owner;
	final AudioItem item;
	
	Podcast24883TrackInfoFallbackRunnable(Podcast24883 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
		
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackDisplay();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		// This is the description or summary
		owner.trackDescription = item.description;
		owner.refreshTrackInfo();
		// The fields are all filled and refreshTrackInfo has run before this flag is set and
		// dialog 2 is shown.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
