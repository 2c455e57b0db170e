package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

/**
 * Shows an error if unable to get track info.
 *
 */
final class Podcast24893$18 implements Runnable {
	final Podcast24893 podcast;
    
    Podcast24893$18(final Podcast24893 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void run() {
		// Only the please-wait dialog is removed; the spinner and track fields are left as they
		// are.
		podcast.removeDialog(3); // please-wait dialog
		Toast.makeText(podcast,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
