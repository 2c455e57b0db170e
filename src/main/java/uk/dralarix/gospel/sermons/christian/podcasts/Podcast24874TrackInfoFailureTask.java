/*
 * Failure path for a track info request: closes dialog 3 on outer, then shows a long toast saying
 * the track info could not be got.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24874TrackInfoFailureTask implements Runnable {
    private final Podcast24874 outer;

    Podcast24874TrackInfoFailureTask(Podcast24874 podcast24874) {
        this.outer = podcast24874;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
