/*
 * Runnable that closes dialog 3 on the owner and shows a long toast saying the track info could
 * not be fetched.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast39577ToastTask implements Runnable {

    final Podcast39577 outer;

    Podcast39577ToastTask(Podcast39577 p_outer) {
        outer = p_outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        final Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
