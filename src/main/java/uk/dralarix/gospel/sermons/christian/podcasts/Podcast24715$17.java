/*
 * Shows the item's details without track info: it removes dialog 3, runs two helpers, sets the
 * title and description from the item and blanks year, album, artist and shoutcast. It then runs
 * access$4000, sets showingTrackInfo and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24715$17 implements Runnable {
	final Podcast24715 this$0;
	final AudioItem item;
	
	Podcast24715$17(final Podcast24715 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Podcast24715.access$4300(this.this$0);
		Podcast24715.access$4500(this.this$0);
		this.this$0.trackTitle = this.item.title;
		final Podcast24715 this$0 = this.this$0;
		final String trackAlbum = "";
		this$0.trackYear = trackAlbum;
		this.this$0.trackAlbum = trackAlbum;
		this.this$0.trackArtist = trackAlbum;
		this.this$0.trackShoutcast = trackAlbum;
		this.this$0.trackDescription = this.item.description;
		Podcast24715.access$4000(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
