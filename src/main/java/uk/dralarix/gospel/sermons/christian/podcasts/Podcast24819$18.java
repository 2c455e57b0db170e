/*
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

    final class  Podcast24819$18 implements Runnable {
        final Podcast24819 outer;

    Podcast24819$18(Podcast24819 podcast) {
        outer = podcast;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
