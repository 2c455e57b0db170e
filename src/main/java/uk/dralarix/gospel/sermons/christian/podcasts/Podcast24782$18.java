/*
 * Closes dialog 3 and tells the user with a toast that track info could not be fetched.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24782$18 implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Podcast24782 activity;

    Podcast24782$18(Podcast24782 podcast)
    {
        activity = podcast;
    }
}
