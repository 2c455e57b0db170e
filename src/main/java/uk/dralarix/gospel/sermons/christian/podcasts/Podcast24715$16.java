/*
 * Callback for when track info is ready: it removes dialog 3 and fills the activity's track fields
 * from the item and from trackInfo. It then sets showingTrackInfo, runs two Podcast24715 helpers
 * and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24715$16 implements TrackInfoCallback {
	final Podcast24715 this$0;
	final AudioItem item;
	
	Podcast24715$16(final Podcast24715 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoReady(final TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Podcast24715.access$4300(this.this$0);
		this.this$0.trackTitle = this.item.title;
		// A null trackInfo gives an empty artist, album and year, while the title and description
		// still come from the item.
		if (trackInfo != null) {
			this.this$0.trackArtist = trackInfo.artist;
			this.this$0.trackAlbum = trackInfo.album;
			this.this$0.trackYear = trackInfo.year;
		} else {
			final Podcast24715 this$0 = this.this$0;
			final String trackAlbum = "";
			this$0.trackArtist = trackAlbum;
			this.this$0.trackAlbum = trackAlbum;
			this.this$0.trackYear = trackAlbum;
		}
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.item.description;
		Podcast24715.access$4000(this.this$0);
		this.this$0.showingTrackInfo = true;
		Podcast24715.access$4500(this.this$0);
		this.this$0.showDialog(2);
	}
}
