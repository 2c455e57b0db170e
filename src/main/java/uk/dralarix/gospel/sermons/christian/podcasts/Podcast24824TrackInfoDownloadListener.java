/*
 * Passes one AudioItem's track-info download to Podcast24824: html for two error codes is kept in
 * lastBadHtml, and a TrackInfo2 goes with the item to showTrackInfo.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24824TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener2 {

    final Podcast24824 podcast;
    final AudioItem item;

    Podcast24824TrackInfoDownloadListener(Podcast24824 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Cases -3 and -1 share one assignment; any other code, such as -2, matches no case and
        // changes nothing.
        switch(errorCode) {
            case -3:
            case -1:
                podcast.lastBadHtml = html;
                break;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        podcast.showTrackInfo(item, trackInfo);
    }

}
