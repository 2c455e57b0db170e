/*
 * Shows the same track-info dialog as the TrackInfoCallback, but with no TrackInfo: only the
 * item's title and description are filled, and every other field is blanked. Here access$4500 runs
 * before the fields are set, not after.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24937$17 implements Runnable {
	final AudioItem val$item;
	final Podcast24937 this$0;

	Podcast24937$17(Podcast24937 paramPodcast24937, AudioItem paramAudioItem) {
		this.this$0 = paramPodcast24937;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Podcast24937.access$4300(this.this$0);
		Podcast24937.access$4500(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Podcast24937.access$4000(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
