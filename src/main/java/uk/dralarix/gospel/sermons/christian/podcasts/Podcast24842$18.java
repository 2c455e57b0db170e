/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast on
 * the activity.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24842$18 implements Runnable {
        @Override
        public final void run() {
            podcast.removeDialog(3);
            
            Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    
    final Podcast24842 podcast;

    Podcast24842$18(Podcast24842 podcast2) {
        podcast = podcast2;
    }
}
