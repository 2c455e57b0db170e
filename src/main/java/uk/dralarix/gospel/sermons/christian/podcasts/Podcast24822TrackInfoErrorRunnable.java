/*
 * Removes dialog 3 on the Podcast24822 activity, then shows the unable_to_get_track_info string as
 * a long toast, using the activity as its Context.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

/**
 * Run when the track info can't be retrieved.
 */
final class Podcast24822TrackInfoErrorRunnable implements Runnable {
    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast,R.string. unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Podcast24822 podcast;

    Podcast24822TrackInfoErrorRunnable(Podcast24822 podcast) {
        this.podcast = podcast;
    }
}
