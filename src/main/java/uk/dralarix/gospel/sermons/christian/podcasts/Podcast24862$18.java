/*
 * Removes dialog 0x3 and shows a toast saying track info could not be fetched.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24862$18 implements Runnable {
    final Podcast24862 podcast;

    Podcast24862$18(Podcast24862 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(0x3);
        // Duration 0x1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 0x1).show();
    }
}
