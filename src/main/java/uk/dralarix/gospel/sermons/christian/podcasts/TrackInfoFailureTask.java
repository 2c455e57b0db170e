package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class TrackInfoFailureTask
    implements Runnable
{

    final Podcast24804 activity;

    TrackInfoFailureTask(Podcast24804 activity1)
    {
        activity = activity1;
    }

    @Override
    public final void run()
    {
        // Dismisses dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
