/*
 * Shows track info built only from an audio item. run removes dialog 3, clears the track-info
 * state and prepares the dialog. It then fills the fields, refreshes them and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24930TrackInfoFallbackRunnable implements Runnable {
	final AudioItem item;
	final Podcast24930 podcast;

	Podcast24930TrackInfoFallbackRunnable(Podcast24930 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.clearTrackInfoState();
		podcast.prepareTrackInfoDialog();
		podcast.trackInfoTitle = item.title;
		// No lookup result is available here, so artist, album, year and shoutcast are set empty,
		// and only the title and description are filled.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfo();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
