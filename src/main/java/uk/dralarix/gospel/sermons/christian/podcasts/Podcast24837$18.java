/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched, using the
 * Podcast24837 instance as the context.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24837$18 implements Runnable {
    final Podcast24837 this$0;

    Podcast24837$18(final Podcast24837 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
