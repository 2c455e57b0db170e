package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

/** Closes the progress dialog and reports that the track info could not be fetched. */
final class Podcast39496$18 implements Runnable {
    final Podcast39496 podcast;

    Podcast39496$18(Podcast39496 podcast) {
        this.podcast = podcast;
    }
    
    @Override
    public void run() {
        // Only dialog 3 is removed; the track fields and trackInfoShown are left unchanged.
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
