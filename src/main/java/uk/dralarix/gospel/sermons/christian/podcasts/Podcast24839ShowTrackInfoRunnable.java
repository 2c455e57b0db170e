/*
 * Runnable that closes dialog 3 and opens track info dialog 2 for one AudioItem. It fills only the
 * title and description from the item and sets artist, album, year and shoutcast to empty strings.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24839ShowTrackInfoRunnable implements Runnable {

    final Podcast24839 podcast;
    /** Holds the audio item. */
    final AudioItem item;

    Podcast24839ShowTrackInfoRunnable(final Podcast24839 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.hideAudioBar();
        podcast.resetTrackInfoState();

        // These fields are set after resetTrackInfoState and before refreshTrackInfo.
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        podcast.refreshTrackInfo();
        // The flag is set before showDialog(2), so it is already true when the dialog opens.
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
