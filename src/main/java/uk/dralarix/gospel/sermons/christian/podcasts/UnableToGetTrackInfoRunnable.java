/*
 * Removes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Podcast24914 podcast;

    UnableToGetTrackInfoRunnable(Podcast24914 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
