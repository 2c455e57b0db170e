/*
 * Receives the result of a download for one audio item on behalf of its Podcast24922. A success
 * passes the item and its track info to Podcast24922.access$2600; a failure only records the path.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

    final class Podcast24922$15 implements Downloader.DownloadListener2 {
    	final Podcast24922 podcast;
    	final AudioItem item;

    	Podcast24922$15(Podcast24922 podcast, AudioItem item) {
            this.podcast       = podcast;
            this.item = item;
    	}
    	
        @Override
        public final void onSuccess(TrackInfo2 trackInfo) {
            Podcast24922.access$2600(podcast, item, trackInfo);
        }

        @Override
        public final void onFailure(String path, int dialogId) {
            // Only dialog ids -3 and -1 store the failed path in errorPath; any other id is
            // ignored.
            if (dialogId == -3 || dialogId == -1) {
                podcast.errorPath = path;
            }
        }
    }
