/*
 * Fills the podcast's track fields from the TrackInfo given to the callback and from the item's
 * title and description. It first removes dialog 3, then sets showingTrackInfo and shows dialog 2,
 * with the access$ calls in between in a fixed order.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

//Anonymous callback used by Podcast24714
final class Podcast24714$16
		implements TrackInfoCallback {
		final Podcast24714 podcast;
		final AudioItem item;
		
		Podcast24714$16(Podcast24714 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;			
		}
		
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			podcast.removeDialog(3);
			Podcast24714.access$4300(podcast);
			podcast.trackTitle = item.title;
			// Without track info, artist, album and year are set to empty strings so values from
			// an earlier track are not shown.
			if (trackInfo != null) {
				podcast.trackArtist = trackInfo.artist;
				podcast.trackAlbum = trackInfo.album;
				podcast.trackYear = trackInfo.year;
			}
			else {
				podcast.trackArtist = "";
				podcast.trackAlbum = "";
				podcast.trackYear = "";
			}
			podcast.trackShoutcast = "";
			podcast.trackDescription = item.description;
			Podcast24714.access$4000(podcast);
			podcast.showingTrackInfo = true;
			Podcast24714.access$4500(podcast);
			podcast.showDialog(2);
		}
	}
