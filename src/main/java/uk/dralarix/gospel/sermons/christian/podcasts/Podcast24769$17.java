/*
 * Runnable that shows the track-info dialog when no track data is available. It removes dialog 3,
 * blanks artist, album, year and shoutcast, and takes the title and description from the item.
 * Unlike the TrackInfoCallback variant, it calls access$4500 before setting the fields.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24769$17 implements Runnable {
	final AudioItem item;
	final Podcast24769 podcast;

	Podcast24769$17(Podcast24769 podcast, AudioItem item) {
		super();
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		// Configure the dialog
		this.podcast.removeDialog(3);
		Podcast24769.access$4300(this.podcast);
		Podcast24769.access$4500(this.podcast);
		this.podcast.trackInfoTitle = this.item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		Podcast24769.access$4000(this.podcast);
		this.podcast.showingTrackInfo = true;
		// Show the dialog
		this.podcast.showDialog(2);
	}
}
