package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Podcast24766 podcast;

    TrackInfoErrorRunnable(Podcast24766 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);

        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();

    }

}
