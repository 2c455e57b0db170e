/*
 * Removes dialog 3 and tells the user, in a toast, that track info could not be fetched.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24909$18 implements Runnable {
    final Podcast24909 this$0;

    Podcast24909$18(Podcast24909 podcast) {
        this.this$0 = podcast;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
