/*
 * When a track info lookup fails, closes dialog 3 and shows a long toast; the info fields and
 * infoShown keep their earlier values.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast39490TrackInfoErrorRunnable implements Runnable {
            Podcast39490 podcast;

    Podcast39490TrackInfoErrorRunnable(Podcast39490 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the failure toast is shown.
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
