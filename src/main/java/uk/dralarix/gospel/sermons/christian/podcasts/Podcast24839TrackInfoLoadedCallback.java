/*
 * Callback that shows a loaded TrackInfo for one AudioItem. It closes dialog 3 and hides the audio
 * bar. Then it takes artist, album and year from the result and title and description from the
 * item. Finally it refreshes, sets showingTrackInfo and opens dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24839TrackInfoLoadedCallback implements TrackInfoCallback {

    final Podcast24839 podcast;
    /** Holds the audio item. */
    final AudioItem item;

    Podcast24839TrackInfoLoadedCallback(final Podcast24839 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        podcast.removeDialog(3);

        podcast.hideAudioBar();

        podcast.trackInfoTitle = item.title;

        // A null result still opens the dialog, with the three tag fields set to empty strings
        // rather than null.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        podcast.refreshTrackInfo();

        podcast.showingTrackInfo = true;
        // resetTrackInfoState runs here after the fields are filled, while the runnable for the
        // same activity calls it first.
        podcast.resetTrackInfoState();
        podcast.showDialog(2);
    }
}
