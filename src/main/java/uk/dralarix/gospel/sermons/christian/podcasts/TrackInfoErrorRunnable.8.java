package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

/**
 * Drops dialog 3 and reports failure with a long toast instead of showing dialog 2.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Podcast24809 podcast;

    TrackInfoErrorRunnable(final Podcast24809 aPodcast) {
        this.podcast = aPodcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
