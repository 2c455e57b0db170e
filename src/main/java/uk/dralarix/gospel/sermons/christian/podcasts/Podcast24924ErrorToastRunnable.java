/*
 * Removes dialog 3 from its Podcast24924, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24924ErrorToastRunnable implements Runnable {

	private final Podcast24924 podcast;

	Podcast24924ErrorToastRunnable(Podcast24924 podcastInstance) {
		this.podcast = podcastInstance;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
