/*
 * Does the same as Podcast24714$16 when there is no track info: it shows the item's title and
 * description with the other track fields cleared. Here, though, access$4500 runs before the
 * fields are set rather than after.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

//Anonymous runnable used by Podcast24714
final class Podcast24714$17
		implements Runnable {
		final Podcast24714 podcast;
		final AudioItem item;
		
		Podcast24714$17(Podcast24714 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}
		
		@Override
		public final void run() {
			podcast.removeDialog(3);
			Podcast24714.access$4300(podcast);
			Podcast24714.access$4500(podcast);
			podcast.trackTitle = item.title;
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
			podcast.trackShoutcast = "";
			podcast.trackDescription = item.description;
			Podcast24714.access$4000(podcast);
			podcast.showingTrackInfo = true;
			podcast.showDialog(2);
		}
	}
