/*
 * Removes dialog 3 and shows a toast saying that track information could not be obtained, using
 * the owning Podcast24864 as the context.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24864$18
    implements Runnable
{

    final Podcast24864 this$0;

    Podcast24864$18(Podcast24864 podcast24864)
    {
        this$0 = podcast24864;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
