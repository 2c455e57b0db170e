/*
 * Callback run when track info for one audio item arrives: it removes dialog 3, calls access$4300,
 * fills the outer object's trackInfo fields, calls access$4000, sets trackInfoShowing, calls
 * access$4500 and shows dialog 2. The shoutcast field is always blanked and the description always
 * comes from the item.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24892$16 implements TrackInfoCallback {
		final Podcast24892 outer;
		final AudioItem item;

		Podcast24892$16(final Podcast24892 podcast2, final AudioItem item) {
			outer = podcast2;
			this.item = item;
		}

		@Override
		public final void onTrackInfoReady(final TrackInfo trackInfo) {
			outer.removeDialog(3);
			Podcast24892.access$4300(outer);
			
			// The title comes from the item; artist, album and year from
			// the supplied track info if there is any:
			outer.trackInfoTitle = item.title;
			
			if (trackInfo != null) {
				outer.trackInfoArtist = trackInfo.artist;
				outer.trackInfoAlbum = trackInfo.album;
				outer.trackInfoYear = trackInfo.year;
			}
			else {
				// Empty strings rather than null when there is no track info.
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";				
			}
			
			outer.trackInfoShoutcast = "";
			
			outer.trackInfoDescription  = item.description;

			Podcast24892.access$4000(outer);

			// Set before access$4500 and showDialog(2) run, so both see it as true.
			outer.trackInfoShowing = true;
			Podcast24892.access$4500(outer);
			outer.showDialog(2);						
		}
	}
