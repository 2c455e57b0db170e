/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24871$18 implements Runnable {
	final Podcast24871 podcast;

	Podcast24871$18(Podcast24871 _podcast) {
		podcast = _podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, (int) R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
