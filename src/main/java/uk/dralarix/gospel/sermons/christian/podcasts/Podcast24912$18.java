package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

/**
 * Reports that the track info could not be loaded.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Podcast24912 podcast;

    TrackInfoErrorRunnable(Podcast24912 podcast) {
        this.podcast = podcast;
    }

    /**
     * Method run.
     *
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // The loading dialog is removed so it does not stay open behind the error toast.
        podcast.removeDialog(3); // track info loading
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
