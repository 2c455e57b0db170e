/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info message as a toast; the
 * literal 1 is Toast.LENGTH_LONG.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24784$18
    implements Runnable
{
	Podcast24784$18(Podcast24784 podcast24784)
    {
        podcast = podcast24784;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }

    final Podcast24784 podcast;
}
