/*
 * Applies received TrackInfo for one AudioItem to Podcast24831. Dialog 3 is removed and track info
 * reset; the fields are then filled, refreshed and flagged, and showTrackInfoDialog and
 * showDialog(2) run in that order.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24831TrackInfoCallbackListener implements TrackInfoCallback {
		final Podcast24831 podcast;
		final AudioItem item;

		Podcast24831TrackInfoCallbackListener(Podcast24831 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void trackInfoReceived(final TrackInfo trackInfo) {
			podcast.removeDialog(3);
			Podcast24831.resetTrackInfo(podcast);

			podcast.trackInfoTitle = item.title;
			// A null trackInfo sets artist, album and year to empty strings, so a lookup with no
			// result still shows the item's title and description.
			if (trackInfo != null) {
				podcast.trackInfoArtist = trackInfo.artist;
				podcast.trackInfoAlbum = trackInfo.album;
				podcast.trackInfoYear = trackInfo.year;
			} else {
				podcast.trackInfoArtist = "";
				podcast.trackInfoAlbum = "";
				podcast.trackInfoYear = "";
			}
			podcast.trackInfoShoutcast = "";
			podcast.trackInfoDescription = item.description;

			Podcast24831.refreshTrackInfoFields(podcast);
			podcast.showingTrackInfo = true;
			Podcast24831.showTrackInfoDialog(podcast);
			podcast.showDialog(2);
		}

	}
