/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched, using
 * this$0 as the Context.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24847$18
	implements Runnable
{

    final Podcast24847 this$0;

    Podcast24847$18(Podcast24847 podcast24847)
    {
        this$0 = podcast24847;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
