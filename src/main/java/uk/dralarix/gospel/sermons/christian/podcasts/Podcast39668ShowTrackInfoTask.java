/*
 * Finishes a Podcast39668 track info request using the item alone, with no fetched info. It
 * removes progress dialog 3, clears the screen's task and pending item, and copies the item's
 * title and description. It then empties the other fields, resets the scroll offset to 0, sets
 * showingTrackInfo and opens dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39668ShowTrackInfoTask implements Runnable {
    final Podcast39668 podcast;
    final AudioItem item;
    Podcast39668ShowTrackInfoTask(final Podcast39668 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    @Override
    public final void run() {
        // Dialog 3 is closed before dialog 2 opens.
        this.podcast.removeDialog(3);
        this.podcast.trackInfoTask = null;
        this.podcast.pendingTrackInfoItem = null;
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
