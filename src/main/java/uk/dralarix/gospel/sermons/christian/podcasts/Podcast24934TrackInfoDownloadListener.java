/*
 * Listener for a TrackInfoDownloader request about one AudioItem: a downloaded TrackInfo2 goes
 * with the item to outer.showTrackInfoDialog, and a response is stored in outer.lastBadHtml, while
 * any other result code leaves that field as it was.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24934TrackInfoDownloadListener
    implements TrackInfoDownloader.Listener {

    final Podcast24934 outer;

    final AudioItem item;

    Podcast24934TrackInfoDownloadListener(Podcast24934 podcast, AudioItem audioItem) {
        outer = podcast;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
        outer.showTrackInfoDialog(item, trackInfo);
    }

    @Override
    public final void onResponse(String html, int rc) {
        // the response is kept for result codes -3 and -1
        if (rc == -3 || rc == -1) {
            outer.lastBadHtml = html;
        }
    }
}
