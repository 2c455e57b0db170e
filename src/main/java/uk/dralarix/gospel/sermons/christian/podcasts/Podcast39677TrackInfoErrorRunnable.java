/*
 * Runnable that removes podcast's dialog 3 and shows a long toast with the
 * unable-to-get-track-info string.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast39677TrackInfoErrorRunnable implements Runnable {

    final Podcast39677 podcast;

    Podcast39677TrackInfoErrorRunnable(Podcast39677 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
