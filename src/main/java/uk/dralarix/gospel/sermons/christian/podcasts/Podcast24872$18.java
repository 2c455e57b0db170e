/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24872$18
implements Runnable {
    final Podcast24872 this$0;

    Podcast24872$18(Podcast24872 podcast) {
        this.this$0 = podcast;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
