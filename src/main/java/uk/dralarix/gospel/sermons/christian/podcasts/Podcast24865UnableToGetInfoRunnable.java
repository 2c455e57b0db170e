package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

/**
 * Runnable used to handle no info for a single audio track
 */
final class Podcast24865UnableToGetInfoRunnable implements Runnable {
    /** parent class ref */
    private final Podcast24865 outer;

    /** constructor */
    Podcast24865UnableToGetInfoRunnable(final Podcast24865 activity) {
        outer = activity;
    }
    
    @Override
    public /* runnable */ final void run() {
        // Dialog 3 is removed first, so it does not stay open behind the toast.
        outer.removeDialog(3);
        Toast.makeText(outer,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
