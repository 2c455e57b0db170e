/*
 * Fills the outer object's track-info fields from the item and the received TrackInfo, using empty
 * strings for artist, album and year when it is null and always blanking the Shoutcast field. It
 * then refreshes, marks the info as showing, prepares the dialog and swaps dialog 3 for dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24941$16 implements TrackInfoCallback {

    final Podcast24941 outer;

    final AudioItem item;

    Podcast24941$16(final Podcast24941 this$,
                final AudioItem val$item) {
        outer = this$;
        item = val$item;
    }

    @Override public final void onTrackInfo(final TrackInfo trackInfo2) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        if (trackInfo2 != null) {
            outer.trackInfoArtist = trackInfo2.artist;
            outer.trackInfoAlbum = trackInfo2.album;
            outer.trackInfoYear = trackInfo2.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfo();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
