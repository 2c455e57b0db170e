package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

/**
 * Closes the dialog and tells the user that the track info could not be fetched.
 */
final class FailedDialogCallback2 implements Runnable {

    private final Podcast24921 activity;

    FailedDialogCallback2(Podcast24921 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast appears.
        activity.removeDialog(3);

        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
