/*
 * A Runnable for one Podcast24929 and AudioItem that removes dialog 3 and shows dialog 2 with only
 * the item's title and description, leaving every other track-info field empty.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24929$17 implements Runnable {
	final Podcast24929 podcast;
	final AudioItem pitem;

	Podcast24929$17(Podcast24929 podcast, AudioItem item) {
		this.podcast = podcast;
		this.pitem = item;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		Podcast24929.access$4300(this.podcast);
		// Unlike the TrackInfoCallback path, access$4500 runs here before the fields are filled.
		Podcast24929.access$4500(this.podcast);
		this.podcast.trackInfoTitle = this.pitem.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.pitem.description;
		Podcast24929.access$4000(this.podcast);
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
