/*
 * Ends a failed Podcast39668 track info fetch by removing progress dialog 3 and showing a long
 * toast. Unlike the other tasks, it leaves the screen's task and pending item fields unchanged.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast39668ToastTask implements Runnable {
    final Podcast39668 podcast;
    Podcast39668ToastTask(final Podcast39668 podcast) {
        this.podcast = podcast;
    }
    @Override
    public final void run() {
        // Closes dialog 3 and reports that the track info could not be fetched.
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
