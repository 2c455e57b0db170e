/*
 * Callback that turns a loaded TrackInfo into outer's track-info fields and then shows dialog 2.
 * Title and description always come from the AudioItem, artist, album and year come from the
 * TrackInfo, and the shoutcast field is always cleared.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24934TrackInfoLoadCallback
    implements TrackInfoCallback {

    final Podcast24934 outer;

    final AudioItem item;

    Podcast24934TrackInfoLoadCallback(Podcast24934 podcast, AudioItem audioItem) {
        outer = podcast;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.onTrackInfoRequestFinished();
        outer.trackInfoTitle = item.title;

        // A null result still reaches showDialog(2), just with artist, album and year set to empty
        // strings.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        outer.refreshViews();
        outer.showDialog(2);
    }
}
