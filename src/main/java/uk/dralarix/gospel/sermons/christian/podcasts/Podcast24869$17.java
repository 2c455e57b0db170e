/*
 * Runnable that shows the track-info dialog for an item without looked-up data: artist, album and
 * year are always blank, while the title and description come from the item. Unlike the callback
 * in Podcast24869$16, it calls prepareTrackInfoDialog before the fields are filled.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24869$17 implements Runnable {
	final Podcast24869 podcast;
	
	Podcast24869$17(Podcast24869 activity, AudioItem audioItem) {
		podcast = activity;
		item = audioItem;
	}
	
	final AudioItem item;

	@Override
	public void run() {
		podcast.removeDialog(3);
		Podcast24869.clearPendingTrackInfo(podcast);
		Podcast24869.prepareTrackInfoDialog(podcast);
		
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		
		Podcast24869.updateTrackInfoPanel(podcast);
		podcast.showingTrackInfo = true;
		
		podcast.showDialog(2);
		
	}

}
