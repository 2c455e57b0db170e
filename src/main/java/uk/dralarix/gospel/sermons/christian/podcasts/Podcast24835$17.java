/*
 * Shows dialog 2 with the item's title and description and every other info field empty, using no
 * TrackInfo; dialog 3 is removed first.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24835$17 implements Runnable {
		
	final Podcast24835 podcast; final AudioItem item;
		
	Podcast24835$17(Podcast24835 podcast, AudioItem item) {
		 this.podcast = podcast; this.item = item;
	}
		
	@Override
	public final void run() {
		 podcast.removeDialog(3);
		 Podcast24835.access$4300(podcast);
		 Podcast24835.access$4500(podcast);
		 podcast.infoTitle = item.title;
		 podcast.infoArtist = "";
		 podcast.infoAlbum = "";
		 podcast.infoGenre = "";
		 podcast.infoComment = "";
		 podcast.infoDescription = item.description;
		 Podcast24835.access$4000(podcast);
		 podcast.trackInfoDialogShown = true;
		 podcast.showDialog(2);
	}
}
