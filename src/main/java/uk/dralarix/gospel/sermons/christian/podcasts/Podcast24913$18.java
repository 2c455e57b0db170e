package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

/**
 * Instantiates new Runnable which reports that track info is unavailable:
 *
 */
final class Podcast24913$18 implements Runnable {
	final Podcast24913 podcast;
	Podcast24913$18(Podcast24913 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();;
	}
}
