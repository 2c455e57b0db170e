/*
 * Download listener bound to one Podcast39494 and AudioItem: on success it shows the track info
 * dialog for that item, and on failure with status -3 or -1 it keeps the returned HTML in
 * lastBadHtml; other statuses are ignored.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39494$15 implements TrackInfoDownloader.DownloadListener2 {

    final Podcast39494 mAlarmPodcast;
    final AudioItem item;

    Podcast39494$15(Podcast39494 podcast, AudioItem audioitem) {
        mAlarmPodcast = podcast;
        item = audioitem;
    }

    @Override
    public final void onTrackFailed(String html, int status) {
        if (status == -3 || status == -1) {
            mAlarmPodcast.lastBadHtml = html;
        }
    }

    @Override
    public final void onTrackReady(TrackInfo2 trackInfo2) {
        mAlarmPodcast.showTrackInfoDialog(item, trackInfo2);
    }
}
