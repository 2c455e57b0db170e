/*
 * Tells the user that track info could not be fetched: it removes dialog 3 on the given
 * Podcast24843, then shows a long toast.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24843ErrorRunnable implements Runnable {
    final Podcast24843 podcast;
    Podcast24843ErrorRunnable(Podcast24843 podcast) {
        super();
        this.podcast = podcast;
    }
    @Override
    public final void run() {
        // Dismiss the "please wait" dialog and tell the user
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).
                show();
    }
}
