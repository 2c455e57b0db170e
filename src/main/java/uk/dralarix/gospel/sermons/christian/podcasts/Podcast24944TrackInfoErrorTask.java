/*
 * Runnable for Podcast24944 that handles a failed track info request by removing dialog 3 and
 * showing a toast, with the track info fields untouched.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24944TrackInfoErrorTask implements Runnable {
    final Podcast24944 outer;

    Podcast24944TrackInfoErrorTask(Podcast24944 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
