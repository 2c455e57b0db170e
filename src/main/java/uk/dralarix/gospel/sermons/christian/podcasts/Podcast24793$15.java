/*
 * DownloadListener2 bound to one podcast screen and one AudioItem. On an error it may keep the
 * returned HTML in lastBadHtml, and on success it passes the track info to
 * Podcast24793.showTrackInfo with that item.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24793$15 implements uk.dralarix.gospel.sermons.christian.podcasts.Downloader.DownloadListener2 {
    final Podcast24793 podcast;
    final AudioItem item;

    Podcast24793$15(Podcast24793 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errorCode) {
        // keep the returned page for these error codes
        if (errorCode == -3 || errorCode == -1) {
            // Any other code leaves whatever page lastBadHtml already held.
            podcast.lastBadHtml = html;
        }
    }

    @Override
    public final void onTrackInfo(uk.dralarix.gospel.sermons.christian.podcasts.TrackInfo2 ti) {
        Podcast24793.showTrackInfo(podcast, item, ti);
    }
}
