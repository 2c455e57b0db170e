/*
 * Callback that removes dialog 3, fills the owner's track-info fields from the item and the
 * result, and then shows dialog 2. A null result blanks artist, album and year, and the shoutcast
 * field is blanked in every case.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24870$16 implements TrackInfoCallback {
	final Podcast24870 owner;
	final AudioItem item;

	Podcast24870$16(Podcast24870 podcast, AudioItem audioItem) {
		owner = podcast;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Podcast24870.access$4300(owner);
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Podcast24870.access$4000(owner);
		owner.showingTrackInfo = true;
		Podcast24870.access$4500(owner);
		owner.showDialog(2);
	}
}
