/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24942$18
    implements Runnable
{

    final Podcast24942 podcast;

    Podcast24942$18(Podcast24942 outer)
    {
        podcast = outer;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
