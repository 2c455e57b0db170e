package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

// The Runnable to display a toast when the track info could not be obtained
final class Podcast24863$18 implements Runnable {
    private final Podcast24863 podcast;

    Podcast24863$18(final Podcast24863 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        // Remove the download track info dialog
        podcast.removeDialog(3);
        // Only the progress dialog is removed. Track info fields, claims and showingTrackInfo are
        // left as they were.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
