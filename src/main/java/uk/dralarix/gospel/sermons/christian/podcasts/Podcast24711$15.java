/*
 * Handles download callbacks for one audio item: it keeps the returned page on the podcast for two
 * result codes and passes downloaded track info, with the item, to the podcast's dialog.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24711$15 implements Downloader.DownloadListener2 {
    final /* synthetic */ Podcast24711 podcast;
    final /* synthetic */ AudioItem item;

    Podcast24711$15(final Podcast24711 podcast, final AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResponse(final String html, final int resultCode) {
        //Remember the page returned with these result codes
        if (resultCode == -3 || resultCode == -1) {
            // Any other result code leaves lastBadHtml unchanged.
            this.podcast.lastBadHtml = html;
        }
    }

    @Override
    public final void onTrackInfoDownloaded(final TrackInfo2 trackInfo2) {
        this.podcast.showTrackInfoDialog(item, trackInfo2);
    }
}
