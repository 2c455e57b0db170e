/*
 * Listener for an EpisodeInfoFetcher request about one AudioItem: a loaded EpisodeInfo goes with
 * the item to outer.showTrackInfo, and on error the html is kept in outer.lastBadHtml only for
 * parse results -3 and -1.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24944TrackInfoDownloadListener implements EpisodeInfoFetcher.Listener {
    final Podcast24944 outer;
    final AudioItem item;

    Podcast24944TrackInfoDownloadListener(Podcast24944 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onError(String html, int parseResult) {
        if (parseResult == -3 || parseResult == -1) {
            outer.lastBadHtml = html;
        }
    }

    @Override
    public final void onLoaded(EpisodeInfo episodeInfo) {
        outer.showTrackInfo(item, episodeInfo);
    }
}
