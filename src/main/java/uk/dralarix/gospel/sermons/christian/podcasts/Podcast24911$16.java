/*
 * Callback that, once track info for one AudioItem has loaded, removes dialog 3, fills the
 * Podcast24911 track info fields and shows dialog 2. Title and description come from the item,
 * while artist, album and year come from trackInfo or become empty when it is null.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24911$16 implements TrackInfoCallback {
	
	final Podcast24911 podcast;

	final AudioItem item;
	
	Podcast24911$16(Podcast24911 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {

		podcast.removeDialog(3);
		
		Podcast24911.resetTrackInfo(podcast);

		if (trackInfo != null) {
			podcast.trackInfoTitle = item.title;
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoTitle = item.title;
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		// Shoutcast is cleared in both branches, since item-based info has none.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast24911.refreshTrackInfo(podcast);
		
		podcast.showingTrackInfo = true;
		Podcast24911.prepareTrackInfoDialog(podcast);
		podcast.showDialog(2);
	}
	
}
