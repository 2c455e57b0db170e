/*
 * Fallback that shows the track info dialog for one audio item with only its title and
 * description, and leaves the artist, album, year and shoutcast fields empty.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24879$17 implements Runnable {
    final Podcast24879 activity;
    final AudioItem item;

    Podcast24879$17(final Podcast24879 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearDialogMessage();
        // Here the old track info dialog is removed before the fields are refilled, whereas the
        // callback version removes it after building the message.
        this.activity.removeTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.buildTrackInfoDialogMessage();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
