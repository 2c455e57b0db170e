/*
 * Removes dialog 3 and shows the unable_to_get_track_info message instead.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast39501$18
		implements Runnable {

	final Podcast39501 podcast;

	Podcast39501$18(Podcast39501 activity) {
		podcast = activity;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}
}
