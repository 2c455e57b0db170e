/*
 * On a failed track-info request, run removes the podcast's dialog 3 and shows a long toast with
 * the unable-to-get-track-info message.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24919TrackInfoErrorRunnable implements Runnable {

	final Podcast24919 podcast;

	Podcast24919TrackInfoErrorRunnable(Podcast24919 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
