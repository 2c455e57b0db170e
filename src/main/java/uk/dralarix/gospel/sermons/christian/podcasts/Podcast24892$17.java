/*
 * Unlike Podcast24892$16, this runs access$4500 before any trackInfo field is filled and before
 * trackInfoShowing is set; it always blanks artist, album, year and shoutcast.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

// Shows the track info dialog using only the audio item's own details.
	final class Podcast24892$17 implements Runnable {
		final Podcast24892 outer;
		final AudioItem item;

		Podcast24892$17(final Podcast24892 podcast2, final AudioItem item) {
			outer = podcast2;
			this.item = item;
		}

		@Override
		public final void run() {
			outer.removeDialog(3);
			
			Podcast24892.access$4300(outer);
			
			Podcast24892.access$4500(outer);
			
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			
			Podcast24892.access$4000(outer);
						
			outer.trackInfoShowing = true;
				
			outer.showDialog(2);
		}
	}
