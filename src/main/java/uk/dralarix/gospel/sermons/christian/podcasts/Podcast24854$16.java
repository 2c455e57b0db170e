/*
 * Handles a track-info result for one item: it removes dialog 3 and clears old info, then takes
 * the title and description from the item and the artist, album and year from the result. When the
 * result is null, those three fields become empty strings. It then pushes the fields to the UI,
 * marks info as showing, schedules clearing and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24854$16 implements TrackInfoCallback {
    final Podcast24854 podcast;

    final AudioItem item;

    Podcast24854$16(Podcast24854 podcast, AudioItem item) {
        this.podcast=podcast;
        this.item=item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);

        podcast.clearTrackInfo();

        podcast.trackInfoTitle = item.title;
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        podcast.setTrackInfoOnMainThread();
        podcast.showingTrackInfo = true;
        podcast.clearTrackInfoLater();
        podcast.showDialog(2);
    }
}
