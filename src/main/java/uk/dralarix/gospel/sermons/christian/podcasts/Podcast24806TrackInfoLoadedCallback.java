/*
 * Fills Podcast24806's trackInfo fields from a loaded TrackInfo and the AudioItem, then opens
 * dialog 2. Unlike the fallback, this callback runs access$4500 after the fields are set rather
 * than before.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

//Called when TrackInfo has been loaded
final class Podcast24806TrackInfoLoadedCallback implements TrackInfoCallback {
    final AudioItem item;
    final Podcast24806 podcast;

    Podcast24806TrackInfoLoadedCallback(Podcast24806 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        Podcast24806.access$4300(this.podcast);

        podcast.trackInfoTitle = this.item.title;
        // A null trackInfo gives empty artist, album and year, so a lookup with no result still
        // shows the item's title and description.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }

        // Shoutcast is emptied whether or not trackInfo is null.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = this.item.description;

        Podcast24806.access$4000(this.podcast);

        podcast.showingTrackInfo = true;
        Podcast24806.access$4500(this.podcast);
        podcast.showDialog(2);
    }
}
