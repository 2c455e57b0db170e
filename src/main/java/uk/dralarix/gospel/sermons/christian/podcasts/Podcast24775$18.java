/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast of
 * duration 1, which is Toast.LENGTH_LONG.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24775$18 implements Runnable
{

    final Podcast24775 podcast;

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }

    Podcast24775$18(Podcast24775 podcast1)
    {
        podcast = podcast1;
    }
}
