/*
 * Runnable that shows the track-info dialog for one item with no looked-up details, leaving
 * artist, album, year and shoutcast blank.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Instantiates new Runnable which sets up track info:
 *
 */
final class Podcast24913$17 implements Runnable {
	final Podcast24913 podcast;
	final AudioItem val$item;
	Podcast24913$17(Podcast24913 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		val$item = audioItem;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.clearLastStarredActions();
		// Starred actions are updated here before the fields are set and before showingTrackInfo
		// becomes true, unlike the lookup callback.
		podcast.updateStarredActions();
		podcast.trackInfoTitle = val$item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = val$item.description;
		podcast.setVisibilityOfTrackDescription();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
