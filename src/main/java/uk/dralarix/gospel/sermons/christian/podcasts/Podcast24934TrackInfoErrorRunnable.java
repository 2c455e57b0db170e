/*
 * Runnable that removes outer's dialog 3 and shows the unable-to-get-track-info toast; the literal
 * duration 1 equals Toast.LENGTH_LONG.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24934TrackInfoErrorRunnable
    implements Runnable {

    final Podcast24934 outer;

    Podcast24934TrackInfoErrorRunnable(Podcast24934 podcast) {
        outer = podcast;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
