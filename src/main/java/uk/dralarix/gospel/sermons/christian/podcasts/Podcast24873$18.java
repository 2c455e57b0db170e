/*
 * Runnable that removes dialog 3 on the Podcast24873 screen and shows a long toast from the
 * unable_to_get_track_info string.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24873$18 implements Runnable {
    
    Podcast24873$18(final Podcast24873 paramPodcast24873) {
        podcast = paramPodcast24873;
    }
    
    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
    
    private final Podcast24873 podcast;

}
