/*
 * Handles download callbacks for one AudioItem of a Podcast24714. A response with code -3 or -1 is
 * stored in the podcast's lastBadHtml, and track info is passed with the item to
 * Podcast24714.access$2600.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

//Anonymous listener used by Podcast24714
final class Podcast24714$15
		implements Downloader.DownloadListener2 {
		final Podcast24714 podcast;
		final AudioItem item;
		
		Podcast24714$15(Podcast24714 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}
		
		@Override
		public final void onResponse(String response, int responseCode) {
			if (responseCode == -3 ||
					responseCode == -1) {
				podcast.lastBadHtml = response;
			}
		}
		
		@Override
		public final void onTrackInfo(TrackInfo2 trackInfo) {
			Podcast24714.access$2600(podcast, item, trackInfo);
		}
	}
