/*
 * Handles a track info result by removing dialog 3, filling the podcast's trackInfo fields and
 * then showing dialog 2 with showingTrackInfo set. The item always supplies title and description,
 * and the tag, when present, supplies artist, album and year.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Fills in the track info fields from the fetched tag and shows the track info dialog.
 */
final class Podcast24910$16 implements TrackInfoCallback {
    final Podcast24910 podcast;
    final AudioItem item;

    Podcast24910$16(Podcast24910 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo tag) {
        podcast.removeDialog(3);

        Podcast24910.access$4300(podcast);

        podcast.trackInfoTitle = item.title;

        // A null tag blanks artist, album and year, so no values from an earlier item remain.
        if(tag != null) {
            podcast.trackInfoArtist = tag.artist;
            podcast.trackInfoAlbum = tag.album;
            podcast.trackInfoYear = tag.year;
        }
        else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }

        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        Podcast24910.access$4000(podcast);
        podcast.showingTrackInfo = true;

        Podcast24910.access$4500(podcast);
        podcast.showDialog(2);
    }

}
