/*
 * Runnable that shows item-only track info: it removes dialog 3, fills the title and description
 * from the item with the other fields empty, then shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24911$17 implements Runnable {
			
	final Podcast24911 podcast;

	final AudioItem item;
	
	Podcast24911$17(Podcast24911 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	} 

	@Override
	public final void run() {
					
		podcast.removeDialog(3);
		
		Podcast24911.resetTrackInfo(podcast);
		// Here the dialog is prepared before the fields are filled, the reverse of the order in
		// the loaded-info callback.
		Podcast24911.prepareTrackInfoDialog(podcast);

		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast24911.refreshTrackInfo(podcast);
		
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
	
}
