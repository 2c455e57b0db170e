/*
 * Runnable that shows dialog 2 with track info from the AudioItem alone: title and description are
 * copied, while artist, album, year and shoutcast are emptied.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39677ShowTrackInfoRunnable implements Runnable {

    final Podcast39677 podcast;
    final AudioItem item;

    Podcast39677ShowTrackInfoRunnable(Podcast39677 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast39677.clearTrackInfoLoading(podcast);
        Podcast39677.prepareTrackInfoDialog(podcast);
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        // Called only after all six fields are assigned; showingTrackInfo is then set before
        // showDialog(2).
        Podcast39677.refreshTrackInfoFields(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
