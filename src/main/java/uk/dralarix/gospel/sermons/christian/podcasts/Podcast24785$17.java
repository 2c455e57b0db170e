/*
 * Shows the item's title and description in dialog 2, after removing dialog 3, with no looked-up
 * track data.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/** Displays the data of the item */
final class ShowTrackInfoTask implements Runnable {
	final Podcast24785 podcast;
	final AudioItem item;
	
	ShowTrackInfoTask(final Podcast24785 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
        podcast.clearTrackInfoText();
        podcast.clearPositionInfo();
		podcast.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast text are blanked so values from an earlier track are
		// not shown.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
        podcast.showTrackInfoText();
        podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}	
}
