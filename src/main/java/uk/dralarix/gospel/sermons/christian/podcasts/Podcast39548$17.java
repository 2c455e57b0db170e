/*
 * Runnable that shows the track-info dialog for one track using only the track's title and
 * description. It blanks the artist, album, year and shoutcast fields, and calls access$4500
 * before filling them, unlike Podcast39548$16.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39548$17
implements Runnable {
	final Podcast39548 outer;
	final AudioItem track;

	Podcast39548$17(Podcast39548 _this, final AudioItem track) {
		this.outer = _this;
		this.track = track;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Podcast39548.access$4300(this.outer);
		Podcast39548.access$4500(this.outer);
		this.outer.trackInfoTitle = this.track.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.track.description;
		Podcast39548.access$4000(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
