/*
 * Receives fetched TrackInfo for an AudioItem and copies it into the Podcast24843 track info
 * fields, then refreshes the views, dismisses the progress indicator and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Track info callback class for Podcast24843
 */
final class Podcast24843TrackInfoCallback implements TrackInfoCallback {
    final Podcast24843 podcast;
    final AudioItem item;
    Podcast24843TrackInfoCallback(Podcast24843 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    @Override
    public final void onTrackInfoLoaded(TrackInfo ti) {
        podcast.removeDialog(3);
        Podcast24843.resetTrackInfo(podcast);
        podcast.trackInfoTitle = item.title;
        // A null TrackInfo still leads to the dialog: artist, album and year become empty strings,
        // while title and description still come from the item.
        if (ti != null) {
            podcast.trackInfoArtist = ti.artist;
            podcast.trackInfoAlbum = ti.album;
            podcast.trackInfoYear = ti.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Shoutcast is blanked on both branches, since TrackInfo supplies no value for it.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast24843.refreshTrackInfoViews(podcast);
        podcast.showingTrackInfo = true;
        Podcast24843.dismissTrackInfoProgress(podcast);
        podcast.showDialog(2);
    }
}
