/*
 * Fills the podcast's track fields for one AudioItem from the loaded track info, then sets
 * trackInfoShown and shows dialog 2 after removing dialog 3. Title and description always come
 * from the item; artist, album and year come from trackInfo, and trackShoutcast is always cleared.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/** Shows the track info dialog once the track info has been loaded. */
final class Podcast39496$16 implements TrackInfoCallback {
    final Podcast39496 podcast;
    final AudioItem item;

    Podcast39496$16(Podcast39496 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public void onTrackInfoLoaded(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        Podcast39496.access$4300(podcast);
        podcast.trackTitle = item.title;
        // A null trackInfo blanks artist, album and year, so values left from an earlier track are
        // not shown.
        if (trackInfo != null) {
            podcast.trackArtist = trackInfo.artist;
            podcast.trackAlbum = trackInfo.album;
            podcast.trackYear = trackInfo.year;
        }
        else {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        Podcast39496.access$4000(podcast);
        podcast.trackInfoShown = true;
        Podcast39496.access$4500(podcast);
        podcast.showDialog(2);
    }
}
