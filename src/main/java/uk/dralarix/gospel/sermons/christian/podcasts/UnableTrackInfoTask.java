/*
 * Closes dialog 3 on the podcast and shows a long toast saying that track info could not be
 * obtained.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class UnableTrackInfoTask
        implements Runnable {

    final Podcast24713 podcast;

    UnableTrackInfoTask(Podcast24713 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {

        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
