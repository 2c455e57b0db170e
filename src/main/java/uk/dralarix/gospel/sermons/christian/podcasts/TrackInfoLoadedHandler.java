/*
 * Fills the podcast's shared track fields once details arrive, then shows the track info dialog;
 * artist, album and year come from the details when present.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class TrackInfoLoadedHandler implements TrackDetailsListener {
    @Override
    public final void onInfoLoaded(TrackDetails trackInfo) {
        podcast.removeDialog(3);
        podcast.dismissRequestTrackInfoDialog();
        podcast.trackTitle = item.title;
        // A null result still shows the dialog, and blanks these fields so values from an earlier
        // track are not shown.
        if (trackInfo != null) {
            podcast.trackArtist = trackInfo.artist;
            podcast.trackAlbum = trackInfo.album;
            podcast.trackYear = trackInfo.year;
        } else {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }
        // Shoutcast is always cleared.
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        podcast.dismissTrackInfoDialog();
        podcast.showingTrackInfo = true;
        podcast.showTrackInfoDialog();
        podcast.showDialog(2);
    }

    final Podcast24822 podcast;

    final AudioItem item;

    TrackInfoLoadedHandler(Podcast24822 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
}
