/*
 * Shows dialog 2 with only the item's title and description, and with artist, album, year and
 * shoutcast all blank. It follows the same steps as a callback that received null info, except
 * that the progress bar is shown before the fields are set.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24914TrackInfoFallbackRunnable implements Runnable {

    final Podcast24914 podcast;
    private final AudioItem item;

    Podcast24914TrackInfoFallbackRunnable(Podcast24914 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.hideProgressBar();
        podcast.showProgressBar();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.showNotice();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
