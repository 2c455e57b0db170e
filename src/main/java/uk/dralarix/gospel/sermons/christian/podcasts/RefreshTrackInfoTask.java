/*
 * Runnable that moves the podcast screen from refreshing a track to showing the info of one audio
 * item: it closes one dialog, stops the refresh, fills in the track fields and opens another
 * dialog.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class RefreshTrackInfoTask implements Runnable {

	final Podcast24916 podcast;
	final AudioItem item;

	RefreshTrackInfoTask(Podcast24916 p, AudioItem i) {
		this.podcast = p;
		this.item = i;
	}

	@Override
	public final void run() {

		podcast.removeDialog(3);
		podcast.stopRefreshingTrack();
		podcast.refreshTrackTitlesWithLatestIfNotInTrackInfo();

		// Refresh track info dialog
		podcast.trackTitle = item.title;
		// Only the title and description come from the item; the other fields are blanked so that
		// values from an earlier track are not shown.
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		podcast.refreshTrackDescriptionString();

		podcast.showingTrackInfo = true;

		podcast.showDialog(2);
	}

}
