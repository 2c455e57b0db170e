/*
 * Listener tied to one podcast screen and audio item: track info is handed to access$2600 with
 * that item, and some URL errors are recorded on the screen.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24928$15 implements TrackInfoDownloader.DownloadListener2
{
    final Podcast24928 podcast;
    final AudioItem item;

    Podcast24928$15(final Podcast24928 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo2) {
        Podcast24928.access$2600(this.podcast, this.item, trackInfo2);
    }

    @Override
    public final void onUrlError(final String s, final int n) {
        // Only codes -3 and -1 keep the text in lastBadHtml; any other code is ignored.
        if (n == -3 || n == -1) {
            this.podcast.lastBadHtml = s;
        }
    }
}
