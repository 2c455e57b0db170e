package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

/**
 * Closes the loading dialog and reports that the track info could not be fetched.
 */
final class Podcast24910$18 implements Runnable {

    final Podcast24910 podcast;

    Podcast24910$18(Podcast24910 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the failure toast is shown.
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
