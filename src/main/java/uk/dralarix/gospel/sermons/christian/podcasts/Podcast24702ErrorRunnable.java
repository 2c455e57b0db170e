/*
 * Closes dialog 3 on the activity and shows a long toast saying that track info could not be
 * fetched.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24702ErrorRunnable implements Runnable {
    final Podcast24702 podcast;

    Podcast24702ErrorRunnable(Podcast24702 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
