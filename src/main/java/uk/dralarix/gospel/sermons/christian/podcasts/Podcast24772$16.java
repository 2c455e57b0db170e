/*
 * Copies a loaded TrackInfo and the AudioItem into the Podcast24772 track-info fields, then shows
 * dialog 2 after removing dialog 3. The title and description always come from the item. Artist,
 * album and year come from trackInfo, or are empty strings when it is null.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class TrackInfoLoadCallback implements TrackInfoCallback
{
	
	final AudioItem item;
	final Podcast24772 podcast;

	TrackInfoLoadCallback(Podcast24772 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.podcast.removeDialog(3);
		
		Podcast24772.access$4300(this.podcast);
		
		this.podcast.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.podcast.trackInfoArtist = trackInfo.artist;
			this.podcast.trackInfoAlbum = trackInfo.album;
			this.podcast.trackInfoYear = trackInfo.year;
		} else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		// The shoutcast field is cleared in both cases, so no earlier value is left behind.
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		Podcast24772.access$4000(this.podcast);
		this.podcast.showingTrackInfo = true;
		Podcast24772.access$4500(this.podcast);
		this.podcast.showDialog(2);
	}
}
