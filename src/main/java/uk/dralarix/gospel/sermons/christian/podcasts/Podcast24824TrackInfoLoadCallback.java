/*
 * Applies a loaded TrackInfo for one AudioItem to Podcast24824, setting the track fields, binding
 * them and showing dialog 2. Here clearTrackInfo runs after binding, whereas the runnable calls it
 * before.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24824TrackInfoLoadCallback implements TrackInfoCallback {

    final Podcast24824 podcast;
    final AudioItem item;

    Podcast24824TrackInfoLoadCallback(Podcast24824 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.dismissLoadingState();
        podcast.trackTitle = item.title;
        // With trackInfo null, artist, album and year become empty strings; the title and
        // description are taken from the item either way.
        if (trackInfo != null) {
            podcast.trackArtist = trackInfo.artist;
            podcast.trackAlbum = trackInfo.album;
            podcast.trackYear = trackInfo.year;
        } else {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        podcast.bindTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.clearTrackInfo();
        podcast.showDialog(2);
    }

}
