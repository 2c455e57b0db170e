/*
 * Callback that shows track info for one AudioItem. It removes dialog 3, fills the Podcast24769
 * track-info fields and then shows dialog 2. Title and description always come from the item, and
 * the shoutcast field is always blank.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24769$16 implements TrackInfoCallback {
	final AudioItem item;
	final Podcast24769 podcast;

	Podcast24769$16(Podcast24769 podcast, AudioItem item) {
		super();
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Configure the dialog
		this.podcast.removeDialog(3);
		Podcast24769.access$4300(this.podcast);
		this.podcast.trackInfoTitle = this.item.title;
		// A null info still shows the dialog, with artist, album and year set to empty strings.
		if (info != null) {
			this.podcast.trackInfoArtist = info.artist;
			this.podcast.trackInfoAlbum = info.album;
			this.podcast.trackInfoYear = info.year;
		} else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		Podcast24769.access$4000(this.podcast);
		this.podcast.showingTrackInfo = true;
		Podcast24769.access$4500(this.podcast);
		// Show the dialog
		this.podcast.showDialog(2);
	}
}
