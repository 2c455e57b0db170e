/*
 * Closes managed dialog 3 on the given activity, then shows a long toast saying that track
 * information could not be obtained.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

// Displays error toast
final class ErrorToastRunnable implements Runnable {
    final Podcast24806 podcast;

    ErrorToastRunnable(Podcast24806 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
