/*
 * A Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info
 * message.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24882$18 implements Runnable {
    final Podcast24882 podcast;
    
    Podcast24882$18(Podcast24882 _pcls) {
        podcast = _pcls;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
