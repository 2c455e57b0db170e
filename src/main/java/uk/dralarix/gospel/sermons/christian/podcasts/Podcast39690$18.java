/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast39690$18 implements Runnable
{
    final Podcast39690 podcast;
    
    Podcast39690$18(Podcast39690 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
