/*
 * Shows track info for an item using only its title and description: it removes dialog 3, clears
 * old info and schedules the next clearing, then blanks the other fields, updates the UI and shows
 * dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24854$17 implements Runnable {
	final Podcast24854 podcast;
	
	final AudioItem item;

	Podcast24854$17(Podcast24854 podcast, AudioItem item) {
        this.podcast=podcast;
        this.item=item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		
		podcast.clearTrackInfo();
		podcast.clearTrackInfoLater();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;

		podcast.setTrackInfoOnMainThread();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
