/*
 * Runnable that reports a failed track-info lookup on Podcast24801: it removes dialog 3 and shows
 * the unable_to_get_track_info message as a long toast.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.Activity;
import android.widget.Toast;

final class Podcast24801TrackInfoErrorRunnable implements Runnable {

    final Podcast24801 activity;

    Podcast24801TrackInfoErrorRunnable(Podcast24801 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // act and activity refer to the same object; only the static type differs.
        Activity act = activity;
        act.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
