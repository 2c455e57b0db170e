/*
 * Runs on a failed track-info request: it removes dialog 3 and shows the unable_to_get_track_info
 * message as a toast.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24907$18 implements Runnable {
    final Podcast24907 podcast;

    Podcast24907$18(Podcast24907 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
