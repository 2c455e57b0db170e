/*
 * Runnable that fills the owner's track fields from the item alone, with artist, album and year
 * empty, and swaps dialog 3 for dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24851$17 implements Runnable {
    final Podcast24851 owner;
    final AudioItem item;

    Podcast24851$17(final Podcast24851 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        final String trackArtist = "";
        final String trackAlbum = "";
        final String trackYear = "";

        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Unlike the callback in Podcast24851$16, prepareTrackInfoDisplay runs here before the
        // fields are set.
        owner.prepareTrackInfoDisplay();

        owner.trackTitle = item.title;
        owner.trackArtist = trackArtist;
        owner.trackAlbum = trackAlbum;
        owner.trackYear = trackYear;
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;

        owner.updateTrackInfoViews();

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
