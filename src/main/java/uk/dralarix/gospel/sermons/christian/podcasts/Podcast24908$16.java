/*
 * Callback that fills the outer screen's track-info fields from the item and the result, then
 * swaps dialog 3 for dialog 2. A null result leaves artist, album and year empty.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24908$16 implements TrackInfoCallback {
    final Podcast24908 outer;
    final AudioItem item;

    Podcast24908$16(Podcast24908 self, AudioItem item) {
        outer = self;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Removed first so the two dialogs are never shown together.
        outer.removeDialog(3);

        // The fields are reset before being refilled, so nothing from an earlier item remains.
        outer.resetTrackInfo();

        outer.trackInfoTitle = item.title;

        if (null != trackInfo) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;

        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        // The title and description always come from the item itself, not from the lookup.
        outer.trackInfoDescription = item.description;

        outer.updateTrackInfoFields();

        outer.showingTrackInfo = true;
        outer.prepareTrackInfoView();
        outer.showDialog(2);
    }
}
