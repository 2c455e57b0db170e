/*
 * Download listener tied to one Podcast24911 screen and one AudioItem: when the status is -3 or -1
 * it stores the contents in the screen's lastBadHtml, and it passes track info to the screen's
 * static showTrackInfo.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24911$15 implements Downloader.DownloadListener2 {

			final Podcast24911 podcast;

			final AudioItem item;

			Podcast24911$15(Podcast24911 podcast, AudioItem podcastitem) {
				this.podcast = podcast;
				item = podcastitem;
			}

			@Override
			public final void onDownloadStatus(String contents, int status) {
				
				if (status == -3 || status == -1) {
					podcast.lastBadHtml = contents;
				}

			}

			@Override
			public final void onTrackInfo(TrackInfo2 trackInfo) {
				
				Podcast24911.showTrackInfo(podcast, item, trackInfo);
					
			}
	
		}
