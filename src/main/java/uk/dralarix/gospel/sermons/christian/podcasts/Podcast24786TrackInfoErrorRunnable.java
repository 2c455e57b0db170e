/*
 * Runnable that ends a failed track-info request on Podcast24786 by removing dialog 3 and showing
 * a long toast with unable_to_get_track_info.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24786TrackInfoErrorRunnable implements Runnable {

    private final Podcast24786 podcast;

    Podcast24786TrackInfoErrorRunnable(Podcast24786 podcast) {
        super();
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        // Dialog 3 shows the loading state
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
