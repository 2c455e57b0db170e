/*
 * Reports a failed track-info fetch: run removes the podcast's dialog 3, then uses the podcast as
 * the Context for a long toast with the unable-to-get-track-info string.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24885TrackInfoFailedRunnable implements Runnable {

    private final Podcast24885 podcast;

    public Podcast24885TrackInfoFailedRunnable(Podcast24885 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
