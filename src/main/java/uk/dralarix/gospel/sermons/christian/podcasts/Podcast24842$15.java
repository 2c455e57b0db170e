/*
 * Download listener tied to one Podcast24842 activity and one AudioItem, passing any received
 * track info to Podcast24842.showTrackInfo.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24842$15 implements Downloader.DownloadListener2 {
        @Override
        public final void onProgress(String path, int bytesRead) {
            // Only these two negative counts store the path in lastBadHtml; other progress values
            // are ignored.
            if (bytesRead == -3 || bytesRead == -1) {
                podcast.lastBadHtml = path;
            }
        }
    
    final Podcast24842 podcast;
    final AudioItem item;

    Podcast24842$15(Podcast24842 podcast2, AudioItem audioitem) {
        podcast = podcast2;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        uk.dralarix.gospel.sermons.christian.podcasts.Podcast24842.showTrackInfo(podcast, item, trackInfo);
    }
}
