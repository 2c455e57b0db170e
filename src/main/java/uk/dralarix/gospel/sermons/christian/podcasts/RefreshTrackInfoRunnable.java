/*
 * Refreshes the track-info dialog on the given Podcast24831 for one audio item, filling title and
 * description from the item and marking track info as showing.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class RefreshTrackInfoRunnable implements Runnable {
		final Podcast24831 podcast;
		final AudioItem item;

		RefreshTrackInfoRunnable(Podcast24831 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void run() {
			podcast.removeDialog(3);
			Podcast24831.resetTrackInfo(podcast);
			Podcast24831.showTrackInfoDialog(podcast);
			podcast.trackInfoTitle = item.title;
			// Fields the item does not supply are blanked so values from an earlier track are not
			// shown.
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
			podcast.trackInfoShoutcast = "";
			podcast.trackInfoDescription = item.description;

			Podcast24831.refreshTrackInfoFields(podcast);
			podcast.showingTrackInfo = true;
			podcast.showDialog(2);
		}
	}
