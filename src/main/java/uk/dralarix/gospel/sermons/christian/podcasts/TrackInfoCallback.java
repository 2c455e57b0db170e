/*
 * Routes a track lookup's outcome for one item back to the podcast: results go to its handler, and
 * two error codes store the returned HTML.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class TrackInfoCallback implements TrackLookup.Callback {
    final Podcast24822 podcast;

    final AudioItem item;

    TrackInfoCallback(Podcast24822 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onError(String html, int error) {
        // Any other error code leaves lastHtml as it was.
        if (error == -3 || error == -1) {
            podcast.lastHtml = html;
        }
    }

    @Override
    public final void onResult(TrackLookupResult trackInfo) {
        podcast.handleTrackLookupResult(item, trackInfo);
    }
}
