/*
 * Shows one audio item's track info in the owner's dialog, like Podcast39577ShowTrackInfoTask, but
 * takes the artist, album and year from the callback's result.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39577TrackInfoCallback implements TrackInfoCallback {

    final AudioItem item;
    final Podcast39577 outer;

    Podcast39577TrackInfoCallback(Podcast39577 p_outer, AudioItem p_item) {
        outer = p_outer;
        item  = p_item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {

        outer.removeDialog(3);
        outer.resetPendingState();

        outer.trackInfoTitle = item.title;

        // A null result still opens the dialog, with the artist, album and year left empty rather
        // than kept from an earlier item.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum  = trackInfo.album;
            outer.trackInfoYear   = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum  = "";
            outer.trackInfoYear   = "";
        }
        outer.trackInfoShoutcast  = "";
        outer.trackInfoDescription = item.description;

        outer.refreshTrackInfoFields();

        outer.showingTrackInfo = true;
        // Here the view is refreshed after the fields are set and the showing flag is raised.
        outer.refreshTrackInfoView();
        outer.showDialog(2);
    }
}
