/*
 * Fallback runnable for Podcast24806. It removes dialog 3, runs access$4300 and access$4500,
 * rewrites every trackInfo field either from the item or as empty, then runs access$4000 and opens
 * dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

// Shows the track info dialog with only the item's title and description
final class Podcast24806TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Podcast24806 podcast;

    Podcast24806TrackInfoFallback(Podcast24806 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast24806.access$4300(this.podcast);
        Podcast24806.access$4500(this.podcast);
        podcast.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast become empty strings so no older track's values stay
        // in the fields.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = this.item.description;

        Podcast24806.access$4000(this.podcast);

        // showingTrackInfo is set only after access$4000, right before dialog 2 is requested.
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
