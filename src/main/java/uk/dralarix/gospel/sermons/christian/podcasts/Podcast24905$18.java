/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24905$18
    implements Runnable
{

    final Podcast24905 podcast;

    Podcast24905$18(Podcast24905 podcast1)
    {
        podcast = podcast1;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
