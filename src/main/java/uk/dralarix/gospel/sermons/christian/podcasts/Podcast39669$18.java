/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast on the
 * outer activity.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast39669$18 implements Runnable
{
    final Podcast39669 outer;

    public final void run()
    {
    	outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Podcast39669$18(Podcast39669 Podcast39669)
    {
        outer = Podcast39669;

    }
}
