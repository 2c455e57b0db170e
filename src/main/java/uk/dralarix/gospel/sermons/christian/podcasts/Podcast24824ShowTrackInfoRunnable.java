/*
 * Shows dialog 2 for an AudioItem without fetched metadata. After removing dialog 3, dismissing
 * the loading state and clearing track info, it sets the track fields from the item, blanks the
 * rest and binds them.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24824ShowTrackInfoRunnable implements Runnable {

    final Podcast24824 podcast;
    final AudioItem item;

    Podcast24824ShowTrackInfoRunnable(Podcast24824 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.dismissLoadingState();
        podcast.clearTrackInfo();
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        podcast.bindTrackInfo();
        // showingTrackInfo is set after bindTrackInfo and before dialog 2 is requested.
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

}
