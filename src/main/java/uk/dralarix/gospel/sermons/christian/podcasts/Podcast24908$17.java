/*
 * Fallback that shows the item's own title and description in dialog 2 with all looked-up fields
 * empty, after removing dialog 3.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24908$17 implements Runnable {
    final Podcast24908 outer;
    final AudioItem item;

    Podcast24908$17(Podcast24908 self, AudioItem item) {
        outer = self;
        this.item = item;
    }

    // Runnable.run() method
    @Override
    public final void run() {
        outer.removeDialog(3);

        outer.resetTrackInfo();
        // Here the view is prepared before the fields are set, whereas the callback above prepares
        // it after.
        outer.prepareTrackInfoView();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.updateTrackInfoFields();

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
