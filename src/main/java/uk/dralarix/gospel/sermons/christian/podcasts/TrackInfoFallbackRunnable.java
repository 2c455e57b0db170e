/*
 * Shows track info built from the item alone: title and description come from the item, while
 * artist, album, year and shoutcast are cleared to empty strings before dialog 2 opens.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class TrackInfoFallbackRunnable implements Runnable {
    @Override
    public final void run() {
        // Closes the pending request dialogs before the fallback info is shown.
        podcast.removeDialog(3);
        podcast.dismissRequestTrackInfoDialog();
        podcast.showTrackInfoDialog();
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        podcast.dismissTrackInfoDialog();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final Podcast24822 podcast;

    final AudioItem item;

    TrackInfoFallbackRunnable(Podcast24822 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
}
