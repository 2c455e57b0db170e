/*
 * Fills the activity's track-info fields from the fetched info and the item, then closes dialog 3
 * and opens dialog 2. When info is null, artist, album and year become empty strings. The title
 * and description always come from the item.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24702InfoListener implements TrackInfoTask.Listener {
    final Podcast24702 podcast;

    final AudioItem    item;

    Podcast24702InfoListener(Podcast24702 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 info) {
        podcast.removeDialog(3);
        // Resets the scroll position so the dialog opens at the top.
        podcast.trackInfoScrollY = 0;

        podcast.trackInfoTitle = item.title;
        if (info != null) {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
