/*
 * A callback that takes track info for one AudioItem, closes dialog 3 and shows dialog 2 after
 * filling the screen's info fields from the item and, when present, the track info. When the
 * callback gets null track info, artist, album and year are blank; the Shoutcast field is always
 * cleared and the description comes from the item.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24906$16 implements TrackInfoCallback {

	final Podcast24906 podcast;
	final AudioItem item;

	Podcast24906$16(Podcast24906 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		podcast.removeDialog(3);
		
		Podcast24906.access$4300(podcast);
		
		podcast.infoTitle = item.title;
		if (trackInfo != null) {
			podcast.infoArtist = trackInfo.artist;
			podcast.infoAlbum = trackInfo.album;
			podcast.infoYear = trackInfo.year;
		}
		else {
			podcast.infoArtist = "";
			podcast.infoAlbum = "";
			podcast.infoYear = "";
		}
        podcast.infoShoutcast = "";
        podcast.infoDescription = item.description;

        // Runs after all the info fields are assigned and before showingTrackInfo is set and
        // dialog 2 is shown.
        Podcast24906.access$4000(podcast);

        podcast.showingTrackInfo = true;
        Podcast24906.access$4500(podcast);
        podcast.showDialog(2);
	}
}
