/*
 * Runnable that shows dialog 2 with track info taken only from the AudioItem: infoTitle and
 * infoUrl come from the item, while artist, album, comment and details are emptied.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39490ShowTrackInfoRunnable implements Runnable {
            AudioItem item;
            Podcast39490 podcast;

    Podcast39490ShowTrackInfoRunnable(Podcast39490 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast39490.access$4300(podcast);
        Podcast39490.access$4500(podcast);
        podcast.infoTitle = item.title;
        podcast.infoArtist = "";
        podcast.infoAlbum = "";
        podcast.infoComment = "";
        podcast.infoDetails = "";
        podcast.infoUrl = item.url;
        // Runs after every info field is written, and infoShown is set before showDialog(2).
        Podcast39490.access$4000(podcast);
        podcast.infoShown = true;
        podcast.showDialog(2);
    }
}
