/*
 * Runnable that shows the track info dialog for one AudioItem from its title and description
 * alone, blanking artist, album, year and shoutcast so no values are left from an earlier track.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24710ShowTask implements Runnable {

	final Podcast24710 podcast;
	final AudioItem item;

	Podcast24710ShowTask(Podcast24710 podcast, AudioItem item) { this.podcast = podcast; this.item = item; }

	@Override
	public final void run() {

		// Dialog ids: 3 is the retrieval progress dialog, 2 the track info dialog.
		podcast.removeDialog(3);
		podcast.clearTrackInfo();
		podcast.prepareTrackInfoView();

		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoViews();

		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
