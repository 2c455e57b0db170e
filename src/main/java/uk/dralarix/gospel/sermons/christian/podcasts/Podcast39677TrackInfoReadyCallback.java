/*
 * Callback that, once a TrackInfo is ready, fills podcast's track fields and shows dialog 2. It
 * calls clearTrackInfoLoading first, refreshTrackInfoFields after the writes, and
 * prepareTrackInfoDialog just before the dialog.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39677TrackInfoReadyCallback implements TrackInfoCallback {

    final Podcast39677 podcast;
    final AudioItem item;

    Podcast39677TrackInfoReadyCallback(Podcast39677 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        Podcast39677.clearTrackInfoLoading(podcast);
        podcast.trackTitle = item.title;
        // A null trackInfo still shows the dialog: title and description come from the item,
        // artist, album and year are empty, and shoutcast is emptied in every case.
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
        Podcast39677.refreshTrackInfoFields(podcast);
        podcast.showingTrackInfo = true;
        Podcast39677.prepareTrackInfoDialog(podcast);
        podcast.showDialog(2);
    }
}
