/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a Toast instead of track
 * details.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
    final Podcast24701 podcast;

    TrackInfoFailedTask(Podcast24701 activity) {
        podcast = activity;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
