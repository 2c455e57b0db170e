/*
 * Shows track info for one item without fetched details: after removing dialog 3 and preparing the
 * dialog, it sets title and description from the item, blanks the other fields, refreshes and
 * shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24941$17 implements Runnable {

    final Podcast24941 outer;

    final AudioItem item;

    Podcast24941$17(final Podcast24941 this$,
                final AudioItem item) {
        outer = this$;
        this.item = item;
    }

    @Override public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
