/*
 * Runnable that calls removeDialog(3) on its Podcast24770 and shows the unable_to_get_track_info
 * text as a long toast.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24770$18
implements Runnable
{
    final Podcast24770 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Podcast24770$18(Podcast24770 podcast24770)
    {
        this$0 = podcast24770;
    }
}
