/*
 * Runnable that removes the podcast's dialog with id 3 and then shows a long toast saying that the
 * track info could not be obtained.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

    final Podcast24839 podcast;

    UnableToGetInfoRunnable(final Podcast24839 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
             .show();
    }
}
