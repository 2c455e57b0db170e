/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a toast;
 * duration 1 is the value of Toast.LENGTH_LONG.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast39494$18 implements Runnable {

    final Podcast39494 mAlarmPodcast;

    Podcast39494$18(Podcast39494 podcast) {
        mAlarmPodcast = podcast;
    }

    @Override
    public final void run() {
        mAlarmPodcast.removeDialog(3);
        Toast.makeText(mAlarmPodcast, R.string.unable_to_get_track_info, 1).show();
    }
}
