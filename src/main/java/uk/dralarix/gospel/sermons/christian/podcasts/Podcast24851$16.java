/*
 * Fills the owner's track fields from the item and the loaded TrackInfo, refreshes the track views
 * and swaps dialog 3 for dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24851$16 implements TrackInfoCallback {
    final Podcast24851 owner;
    final AudioItem item;

    Podcast24851$16(final Podcast24851 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo trackInfo) {
        String trackArtist = "";
        String trackAlbum = "";
        String trackYear = "";

        // Dialog 3 is removed and every track field reset before the new values are written.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackTitle = item.title;

        // A null trackInfo leaves artist, album and year as empty strings, so the owner's fields
        // never become null here.
        if (null != trackInfo) {
            trackArtist = trackInfo.artist;
            trackAlbum = trackInfo.album;
            trackYear = trackInfo.year;
        }

        owner.trackArtist = trackArtist;
        owner.trackAlbum = trackAlbum;
        owner.trackYear = trackYear;

        owner.trackShoutcast = "";

        owner.trackDescription = item.description;

        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDisplay();
        owner.showDialog(2);
    }
}
