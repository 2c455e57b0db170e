/*
 * Download listener for one audio item: for result codes -3 and -1 it stores the returned HTML on
 * the activity, and it passes any track info, together with that item, to the activity's
 * fetchMissingInfo.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24879$15 implements Downloader.DownloadListener2 {
    final Podcast24879 activity;
    final AudioItem item;

    Podcast24879$15(final Podcast24879 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final String lastBadHtml, final int code) {
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = lastBadHtml;
        }
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo2) {
        this.activity.fetchMissingInfo(this.item, trackInfo2);
    }
}
