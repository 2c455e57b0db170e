/*
 * Runnable that shows an item's track info on the owner: it closes dialog 3, clears the pending
 * state, fills the track info fields from the item alone, and opens dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39577ShowTrackInfoTask implements Runnable {

    final AudioItem item;
    final Podcast39577 outer;

    Podcast39577ShowTrackInfoTask(Podcast39577 p_outer, AudioItem p_item) {
        outer = p_outer;
        item  = p_item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetPendingState();

        // Now populate the view fields, and make the dialog visible.
        outer.refreshTrackInfoView();
        outer.trackInfoTitle = item.title;
        // Only the title and description come from the item; the other fields are blanked so that
        // values from an earlier item do not stay on screen.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum  = "";
        outer.trackInfoYear   = "";
        outer.trackInfoShoutcast  = "";
        outer.trackInfoDescription = item.description;

        outer.refreshTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
