/*
 * Shows track info using only the item's own title and description. It closes dialog 3, blanks
 * artist, album, year and shoutcast, resets scrolling, then marks info as showing and opens dialog
 * 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24702InfoRunnable implements Runnable {
    final Podcast24702 podcast;

    final AudioItem    item;

    Podcast24702InfoRunnable(Podcast24702 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.trackInfoScrollY = 0;

        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
