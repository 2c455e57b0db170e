/*
 * Callback for loaded track info. It removes dialog 0x3, fills the Podcast24862 track-info fields
 * from the TrackInfo and the AudioItem, sets showingTrackInfo and shows dialog 0x2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24862$16 implements TrackInfoCallback {
    final Podcast24862 podcast;
    final AudioItem item;

    Podcast24862$16(Podcast24862 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        podcast.removeDialog(0x3);
        Podcast24862.access$4300(podcast);
        podcast.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog: artist, album and year are blank, and title and
        // description come from the item.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Left blank whether or not track info arrived.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast24862.access$4000(podcast);
        podcast.showingTrackInfo = true;
        Podcast24862.access$4500(podcast);
        podcast.showDialog(0x2);
    }
}
