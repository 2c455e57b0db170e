/*
 * A callback for one Podcast24929 and AudioItem that removes dialog 3, fills the podcast's
 * track-info fields from the item and the result, and then shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24929$16 implements TrackInfoCallback {
	final Podcast24929 podcast;
	final AudioItem pitem;

	Podcast24929$16(Podcast24929 podcast, AudioItem item) {
		this.podcast = podcast;
		this.pitem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.podcast.removeDialog(3);
		Podcast24929.access$4300(this.podcast);
		this.podcast.trackInfoTitle = this.pitem.title;
		if (trackInfo != null) {
			this.podcast.trackInfoArtist = trackInfo.artist;
			this.podcast.trackInfoAlbum = trackInfo.album;
			this.podcast.trackInfoYear = trackInfo.year;
		} else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.pitem.description;
		Podcast24929.access$4000(this.podcast);
		this.podcast.showingTrackInfo = true;
		Podcast24929.access$4500(this.podcast);
		this.podcast.showDialog(2);
	}
}
