/*
 * Callback that fills the Podcast24937 track-info fields from the item and the received TrackInfo,
 * then sets showingTrackInfo and shows dialog 2 after removing dialog 3.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24937$16 implements TrackInfoCallback {
	final AudioItem val$item;
	final Podcast24937 this$0;

	Podcast24937$16(Podcast24937 paramPodcast24937, AudioItem paramAudioItem) {
		this.this$0 = paramPodcast24937;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		this.this$0.removeDialog(3);
		Podcast24937.access$4300(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null TrackInfo still shows the dialog, with empty artist, album and year but with the
		// item's own title and description.
		if (paramTrackInfo != null) {
			this.this$0.trackInfoArtist = paramTrackInfo.artist;
			this.this$0.trackInfoAlbum = paramTrackInfo.album;
			this.this$0.trackInfoYear = paramTrackInfo.year;
		} else {
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Podcast24937.access$4000(this.this$0);
		this.this$0.showingTrackInfo = true;
		Podcast24937.access$4500(this.this$0);
		this.this$0.showDialog(2);
	}
}
