/*
 * Relays one AudioItem's track-info download to Podcast24831: text for two results goes to
 * lastBadHtml, and a downloaded TrackInfo2 goes with the item to onTrackInfoReceived.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24831TrackInfoDownloadListener implements Downloader.DownloadListener2 {
		final Podcast24831 podcast;
		final AudioItem item;

		Podcast24831TrackInfoDownloadListener(Podcast24831 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void trackInfoStatus(String htmlFilename, int result) {
			// remember the page behind these error results
			if (result == -3 || result == -1) {
				podcast.lastBadHtml = htmlFilename;
			}
		}

		@Override
		public final void trackInfoDownloaded(final TrackInfo2 trackInfo) {
			Podcast24831.onTrackInfoReceived(podcast, item, trackInfo);
		}
	}
