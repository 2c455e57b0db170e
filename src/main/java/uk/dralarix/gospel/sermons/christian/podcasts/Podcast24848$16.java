/*
 * Fills the podcast's track-info fields for one audio item, removes dialog 3 and shows dialog 2.
 * Title and description always come from the item. Artist, album and year come from the TrackInfo,
 * or become empty strings when it is null, and the shoutcast field is always cleared.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24848$16 implements TrackInfoCallback {
	final Podcast24848 podcast;
	final AudioItem item;

	Podcast24848$16(final Podcast24848 podcast24848, final AudioItem audioItem) {
		super();
		this.podcast = podcast24848;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {

		podcast.removeDialog(3);

		Podcast24848.access$4300(podcast);

		podcast.trackInfoTitle = item.title;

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

		podcast.trackInfoDescription = item.description;

		Podcast24848.access$4000(podcast);

		// The flag is set before access$4500 and showDialog(2) run, so both see track info marked
		// as showing.
		podcast.showingTrackInfo = true;

		Podcast24848.access$4500(podcast);

		podcast.showDialog(2);

	}
}
