/*
 * Runnable that reports a track info failure on its Podcast24930 by removing dialog 3 and showing
 * a toast, leaving the track info fields unchanged.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24930TrackInfoErrorRunnable implements Runnable {
	final Podcast24930 podcast;

	Podcast24930TrackInfoErrorRunnable(Podcast24930 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}
}
