/*
 * Swaps dialog 3 for dialog 2 showing only the item's title and description, with the artist,
 * album, year and shoutcast fields cleared.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24871$17 implements Runnable {
	final Podcast24871 podcast;
	final AudioItem item;

	Podcast24871$17(Podcast24871 _podcast, AudioItem _item) {
		podcast = _podcast;
		item = _item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.resetTrackInfoState();
		// Here the dialog is prepared before the fields are filled, unlike the track-info
		// callback.
		podcast.prepareTrackInfoDialog();
		podcast.trackTitle = item.title;
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		podcast.updateTrackInfoView();
		podcast.trackInfoShowing = true;
		podcast.showDialog(2);
	}
}
