/*
 * Download callback tied to one owner and AudioItem: it keeps the HTML of a result with code -3 or
 * -1 in owner.lastBadHtml and passes each loaded TrackInfo2, with the item, to
 * owner.startTrackInfo.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24851$15 implements Downloader.DownloadListener2 {
    final Podcast24851 owner;
    final AudioItem item;

    Podcast24851$15(final Podcast24851 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final String html, final int resultCode) {
        if ((resultCode) == (-3) || (resultCode) == (-1))
            owner.lastBadHtml = html;
    }

    @Override
    public final void onTrackLoaded(final TrackInfo2 trackInfo) {
        owner.startTrackInfo(item, trackInfo);
    }
}
