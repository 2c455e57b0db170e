/*
 * Shows track info built only from the captured item. It removes dialog 3, resets and refreshes
 * the info, takes title and description from the item, empties artist, album, year and shoutcast,
 * updates the views and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39497$17 implements Runnable {

    Podcast39497$17(Podcast39497 podcast39497, AudioItem audioitem) {
        podcast = podcast39497;
        item = audioitem;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.refreshTrackInfo();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    private final AudioItem item;
    private final Podcast39497 podcast;
}
