/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24941$18 implements Runnable {

    final Podcast24941 outer;

    Podcast24941$18(final Podcast24941 this$) {
        outer = this$;
    }

    @Override public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
