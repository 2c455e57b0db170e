/*
 * Runnable that dismisses dialog 3 and shows a toast saying the track info could not be fetched.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24881$18 implements Runnable {
    final Podcast24881 podcast;

    Podcast24881$18(Podcast24881 podcast)
    {
        super();
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
