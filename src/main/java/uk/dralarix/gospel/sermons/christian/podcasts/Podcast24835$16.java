/*
 * Fills the podcast's info fields from the item and, when present, the received TrackInfo, then
 * removes dialog 3 and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24835$16 implements TrackInfoCallback {
		
	final Podcast24835 podcast; final AudioItem item;
		
	Podcast24835$16(Podcast24835 podcast, AudioItem item) {
		 this.podcast = podcast; this.item = item;
	}
		
	@Override
	public final void onTrackInfoReceived(TrackInfo ti) {
		 podcast.removeDialog(3);
		 Podcast24835.access$4300(podcast);
		 podcast.infoTitle = item.title;
		 // A null TrackInfo still shows the dialog, with artist, album and genre set to empty
		 // strings; the comment is always empty.
		 if (ti != null) {
			 podcast.infoArtist = ti.artist;
			 podcast.infoAlbum = ti.album;
			 podcast.infoGenre = ti.genre;
		 }
		 else {
			 podcast.infoArtist = "";
			 podcast.infoAlbum = "";
			 podcast.infoGenre = "";
		 }
		 podcast.infoComment = "";
		 podcast.infoDescription = item.description;
		 Podcast24835.access$4000(podcast);
		 podcast.trackInfoDialogShown = true;
		 Podcast24835.access$4500(podcast);
		 podcast.showDialog(2);
	}
}
