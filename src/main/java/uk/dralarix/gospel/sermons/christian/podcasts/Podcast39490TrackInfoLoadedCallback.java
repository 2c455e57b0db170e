/*
 * Callback that fills podcast's info fields once a TrackInfo is loaded and then shows dialog 2.
 * infoTitle and infoUrl come from the AudioItem, artist, album and comment come from the
 * TrackInfo, and infoDetails is always emptied.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

//implements TrackInfoCallback an interface with method 'onTrackInfoLoaded(TrackInfo trackInfo)'
final class Podcast39490TrackInfoLoadedCallback implements TrackInfoCallback {
                Podcast39490 podcast;
                AudioItem item;

    Podcast39490TrackInfoLoadedCallback(Podcast39490 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        Podcast39490.access$4300(podcast);
        podcast.infoTitle = item.title;
        // A null TrackInfo still reaches showDialog(2), with artist, album and comment set to
        // empty strings.
        if (trackInfo != null) {
            podcast.infoArtist = trackInfo.artist;
            podcast.infoAlbum = trackInfo.album;
            podcast.infoComment = trackInfo.comment;
        }
        else {
            podcast.infoArtist = "";
            podcast.infoAlbum = "";
            podcast.infoComment = "";
        }
        podcast.infoDetails = "";
        podcast.infoUrl = item.url;
        Podcast39490.access$4000(podcast);
        podcast.infoShown = true;
        Podcast39490.access$4500(podcast);
        podcast.showDialog(2);
    }
}
