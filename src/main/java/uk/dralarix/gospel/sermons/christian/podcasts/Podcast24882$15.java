/*
 * A download listener for one AudioItem that stores the HTML from statuses -3 and -1 on the owning
 * Podcast24882 as lastBadHtml, and passes any track info it receives to prepareTrackInfo.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24882$15 implements Downloader.DownloadListener2 {
    final Podcast24882 podcast;
    final AudioItem item;
    
    Podcast24882$15(Podcast24882 _pcls, AudioItem _it) {
        podcast = _pcls;
        item = _it;
    }

    @Override
    public final void onStatus(String html, int callbackStatus) {
        if (callbackStatus == -3 || callbackStatus == -1) {
            podcast.lastBadHtml = html;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        podcast.prepareTrackInfo(item, trackInfo2);
    }
}
