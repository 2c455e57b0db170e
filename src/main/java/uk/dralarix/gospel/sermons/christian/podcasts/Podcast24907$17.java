/*
 * Shows dialog 2 for an item that has no fetched details, taking title and description from the
 * item and leaving artist, album, year and shoutcast empty. Unlike the TrackInfo callback, it
 * prepares the dialog before setting the fields.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24907$17 implements Runnable {
    final Podcast24907 podcast;
    final AudioItem item;

    Podcast24907$17(Podcast24907 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.clearTrackInfoState();
        this.podcast.prepareInfoDialog();
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.updateTrackInfoViews();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
