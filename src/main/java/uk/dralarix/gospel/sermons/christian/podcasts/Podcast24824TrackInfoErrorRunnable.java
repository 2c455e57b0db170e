/*
 * Runnable that ends a failed track-info request on Podcast24824: it removes dialog 3 and shows
 * unable_to_get_track_info as a long toast.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24824TrackInfoErrorRunnable implements Runnable {

    final Podcast24824 podcast;

    Podcast24824TrackInfoErrorRunnable(Podcast24824 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
