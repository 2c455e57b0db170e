/*
 * Download listener bound to one screen and one AudioItem: it keeps the response text for two
 * result codes and passes track info on to be shown for that item.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24908$15 implements Downloader.DownloadListener2 {
    final Podcast24908 outer;
    final AudioItem item;

    Podcast24908$15(Podcast24908 self, AudioItem item) {
        outer = self;
        this.item = item;
    }

    @Override
    public final void onDownloadResult(final String s, int downloadResult) {
        // Every result code except -3 and -1 is ignored.
        if (downloadResult != -3 && downloadResult != -1) {
            return;
        }

        outer.lastBadHtml = s;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
        outer.showTrackInfo(item, trackInfo);
    }
}
