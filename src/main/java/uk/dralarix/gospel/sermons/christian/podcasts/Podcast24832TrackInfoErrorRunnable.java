/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast. No track field
 * or showingTrackInfo changes.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24832TrackInfoErrorRunnable implements Runnable {
    final Podcast24832 podcast;

    Podcast24832TrackInfoErrorRunnable(Podcast24832 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
