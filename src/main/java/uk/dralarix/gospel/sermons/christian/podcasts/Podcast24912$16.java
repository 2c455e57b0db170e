/*
 * Closes the loading dialog once track info arrives, then sets the podcast's track fields from the
 * item's title and location and the info's year, album and description, binds the audio service
 * and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Shows the track info dialog once the track info is loaded.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Podcast24912 podcast;
    final AudioItem item;

    TrackInfoLoadCallback(Podcast24912 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Method onTrackInfoLoaded.
     * @param ti TrackInfo
     *
     * @see TrackInfoCallback#onTrackInfoLoaded(TrackInfo)
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo ti) {
        podcast.removeDialog(3); // track info loading

        podcast.setAudioItemStatuses();

        podcast.trackTitle = item.title;

        // A null result still opens the dialog, with empty strings instead of nulls for year,
        // album and description.
        if (ti != null) {
            podcast.trackYear = ti.year;
            podcast.trackAlbum = ti.album;
            podcast.trackDescription = ti.description;
        }
        else {
            podcast.trackYear = "";
            podcast.trackAlbum = "";
            podcast.trackDescription = "";
        }

        podcast.trackAudioType = "";
        podcast.trackLocation = item.location;
        podcast.bindAudioService();
        podcast.trackInfoShown = true;
        podcast.removeNotification();

        // Shown last, after every track field is set and trackInfoShown is true.
        podcast.showDialog(2);
    }
}
