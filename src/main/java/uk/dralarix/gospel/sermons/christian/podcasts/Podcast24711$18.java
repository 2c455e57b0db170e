/*
 * Handles a failed track info lookup by removing dialog 3 and showing a long toast with the
 * unable_to_get_track_info message.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24711$18 implements Runnable {
    final /* synthetic */ Podcast24711 podcast;

    Podcast24711$18(final Podcast24711 podcast) {
        super();
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
