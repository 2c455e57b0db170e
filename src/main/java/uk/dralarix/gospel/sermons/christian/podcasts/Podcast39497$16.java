/*
 * Fills the podcast's track-info fields for the captured item, then removes dialog 3 and shows
 * dialog 2. Title and description come from the item. Artist, album and year come from the loaded
 * info, or become empty strings when it is null. The fields are set before updateTrackInfoViews
 * and refreshTrackInfo, so both see the new values.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39497$16 implements TrackInfoCallback {

    Podcast39497$16(Podcast39497 podcast39497, AudioItem audioitem) {
        podcast = podcast39497;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.trackInfoTitle = item.title;
        if (trackinfo != null) {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.refreshTrackInfo();
        podcast.showDialog(2);
    }

    private final AudioItem item;
    private final Podcast39497 podcast;
}
