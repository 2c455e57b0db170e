/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched, using the podcast as the toast's context.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class LoadFailedRunnable implements Runnable {
    final Podcast24920 podcast;

    LoadFailedRunnable(Podcast24920 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
