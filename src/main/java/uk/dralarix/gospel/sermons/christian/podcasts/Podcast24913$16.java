/*
 * Track-info callback that fills the podcast's track-info fields from one item and an optional
 * lookup result, then opens dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * TrackInfoCallback that shows the track info.
 *
 */
final class Podcast24913$16 implements TrackInfoCallback {
	final Podcast24913 podcast;
	final AudioItem val$item;
	Podcast24913$16(Podcast24913 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		podcast.clearLastStarredActions();
		podcast.trackInfoTitle = val$item.title;
		// A null result blanks artist, album and year so values from an earlier track are not
		// shown; title and description always come from the item.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = val$item.description;
		podcast.setVisibilityOfTrackDescription();
		podcast.showingTrackInfo = true;
		podcast.updateStarredActions();
		podcast.showDialog(2);
	}
}
