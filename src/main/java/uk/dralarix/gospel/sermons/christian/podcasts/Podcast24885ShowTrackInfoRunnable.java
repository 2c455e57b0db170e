/*
 * Displays track info for an audio item without any looked-up details. run removes dialog 3, hides
 * the loading state and resets the track-info dialog. It then copies the item's title and
 * description into the podcast, sets artist, album, year and shoutcast to empty strings, and
 * updates the views before showing dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24885ShowTrackInfoRunnable implements Runnable {

    private final AudioItem item;

    private final Podcast24885 podcast;

    public Podcast24885ShowTrackInfoRunnable(Podcast24885 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.hideLoadingState();
        podcast.resetTrackInfoDialog();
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
}
