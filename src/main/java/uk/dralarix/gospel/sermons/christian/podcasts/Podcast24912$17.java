/*
 * Opens the same dialog as the loaded-info callback when there is no track info: it closes the
 * loading dialog and fills the podcast's track fields from the item alone. Year, album,
 * description and type are left empty, then it binds the audio service and marks the info as
 * shown.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Shows the track info dialog without loaded track info.
 */
final class NoTrackInfoRunnable implements Runnable {
    final Podcast24912 podcast;
    final AudioItem item;

    NoTrackInfoRunnable(Podcast24912 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Method run.
     *
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        podcast.removeDialog(3); // track info loading

        podcast.setAudioItemStatuses();
        podcast.removeNotification();

        podcast.trackTitle = item.title;
        podcast.trackYear = "";
        podcast.trackAlbum = "";
        podcast.trackDescription = "";
        podcast.trackAudioType = "";
        podcast.trackLocation = item.location;
        podcast.bindAudioService();
        podcast.trackInfoShown = true;

        podcast.showDialog(2);
    }
}
