/*
 * Replaces dialog 3 with a long toast reporting that track info could not be fetched.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24908$18 implements Runnable {
    final Podcast24908 outer;

    Podcast24908$18(Podcast24908 self) {
        outer = self;
    }

    // Runnable.run() method
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
