/*
 * Callback that fills the outer activity's track-info fields for one track and then replaces
 * dialog 3 with dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39548$16
implements TrackInfoCallback {
	final Podcast39548 outer;
	final AudioItem track;

	Podcast39548$16(final Podcast39548 _this, final AudioItem track) {
		this.outer = _this;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.outer.removeDialog(3);
		Podcast39548.access$4300(this.outer);

		this.outer.trackInfoTitle = this.track.title;
		// A null info gives empty artist, album and year. The title and description always come
		// from the track itself.
		if (info != null) {
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.track.description;
		Podcast39548.access$4000(this.outer);
		// Set before showDialog, so the dialog is built with this flag already true.
		this.outer.showingTrackInfo = true;

		Podcast39548.access$4500(this.outer);
		this.outer.showDialog(2);
	}
}
