/*
 * Closes dialog 3 on the held Podcast24774, then shows the unable_to_get_track_info string as a
 * long toast.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24774TrackInfoErrorRunnable implements Runnable
{
	Podcast24774TrackInfoErrorRunnable(Podcast24774 a)
	{
		activity = a;
	}

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    /**
     * Also serves as the toast's Context.
     */
    final Podcast24774 activity;
}
