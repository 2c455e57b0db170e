/*
 * Runnable that opens the track information dialog using only the item's title and description,
 * with artist, album, year and shoutcast fields blank. Unlike the TrackInfo callback, it calls
 * access$4500 before filling the fields.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24709$17 implements Runnable {
	
	final Podcast24709 podcast;
    final AudioItem item;
    
	Podcast24709$17(Podcast24709 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
    	podcast.removeDialog(3); // Dialog shown while getting track info
    	Podcast24709.access$4300(podcast);
    	Podcast24709.access$4500(podcast);
    	podcast.trackInfoTitle = item.title;
    	podcast.trackInfoArtist = "";
    	podcast.trackInfoAlbum = "";
    	podcast.trackInfoYear = "";
    	podcast.trackInfoShoutcast = "";
    	podcast.trackInfoDescription = item.description;
    	Podcast24709.access$4000(podcast);
    	podcast.showingTrackInfo = true;
    	podcast.showDialog(2); // Track information dialog
	}
}
