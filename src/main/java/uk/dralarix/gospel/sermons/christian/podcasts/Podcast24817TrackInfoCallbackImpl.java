/*
 * Applies a loaded TrackInfo for one AudioItem to Podcast24817. Dialog 3 is removed and
 * access$4300 runs; then the trackInfo fields are filled, access$4000 and access$4500 run, and
 * dialog 2 is shown.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24817TrackInfoCallbackImpl
		implements
			TrackInfoCallback {

	private final Podcast24817 owner;
	private final AudioItem item;

	Podcast24817TrackInfoCallbackImpl(Podcast24817 podcast,
			AudioItem audioItem) {
		this.owner = podcast;
		this.item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		Podcast24817.access$4300(owner);
		this.owner.trackInfoTitle = this.item.title;
		// A null trackInfo leaves artist, album and year as empty strings instead of null; title
		// and description always come from the item.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Podcast24817.access$4000(this.owner);
		// showingTrackInfo becomes true before access$4500 and showDialog(2) run.
		this.owner.showingTrackInfo = true;
		Podcast24817.access$4500(owner);
		this.owner.showDialog(2);
	}
}
