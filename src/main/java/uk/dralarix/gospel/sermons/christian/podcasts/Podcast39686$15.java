/*
 * A download listener tied to one podcast screen and one audio item: track info it receives goes
 * to Podcast39686.showTrackInfo, and the HTML is kept on the screen when the result code is -3 or
 * -1.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39686$15 implements Downloader.DownloadListener2 {
	
	final Podcast39686 podcast;
	final AudioItem item;
	
        Podcast39686$15(Podcast39686 podcast, AudioItem item) {
        	this.podcast = podcast;
        	this.item = item;
        }

        @Override
        public final void onResult(final String html, final int resultCode) {
            // Keep the HTML of a failed lookup
            if (resultCode == -3 ||
                    resultCode == -1) {
                // Other result codes leave lastBadHtml as it was, so it holds the HTML from the
                // latest such result.
                podcast.lastBadHtml = html;
            }
        }

        @Override
        public final void onTrackInfo(final TrackInfo2 trackInfo2) {
            Podcast39686.showTrackInfo(podcast, item, trackInfo2);
        }
    }
