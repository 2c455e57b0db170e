/*
 * Fills the podcast screen's track-info fields from one AudioItem when no richer track data is
 * used: title and description come from the item, and artist, album, year and shoutcast are
 * blanked.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class FallbackTrackInfoRunnable implements Runnable {
	final Podcast24889 podcast;
	final AudioItem item;
	
	FallbackTrackInfoRunnable(Podcast24889 podcast, final AudioItem audioItem) {
		super();
		this.podcast = podcast;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.resetTrackInfoState();
		podcast.updateTrackInfoViews();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfoText();
		// The flag is set before dialog 2 opens, so the screen already counts as showing track
		// info when that dialog is built.
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
