/*
 * Completes a track-info lookup for one audio item. It removes dialog 3, calls access$4300, fills
 * the fields from the item and the optional TrackInfo, and calls access$4000. It then sets
 * showingTrackInfo and calls access$4500 before showing dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24919TrackInfoLoadedCallback implements TrackInfoCallback {

	final Podcast24919 podcast;
	final AudioItem item;

	Podcast24919TrackInfoLoadedCallback(Podcast24919 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo ti) {
		podcast.removeDialog(3);
		Podcast24919.access$4300(podcast);
		podcast.trackInfoTitle = item.title;
		// A null ti gives empty artist, album and year, while the title and description still come
		// from the item.
		if (ti != null) {
			podcast.trackInfoArtist = ti.artist;
			podcast.trackInfoAlbum = ti.album;
			podcast.trackInfoYear = ti.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast24919.access$4000(podcast);
		podcast.showingTrackInfo = true;
		// Here access$4500 runs after the fields are filled, whereas the show runnable calls it
		// before filling them.
		Podcast24919.access$4500(podcast);
		podcast.showDialog(2);
	}
}
