/*
 * Runnable that removes podcast's dialog 3 and then shows a long toast with the
 * unable-to-get-track-info text.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast39675TrackInfoErrorRunnable implements Runnable {
	private final Podcast39675 podcast;
	
	Podcast39675TrackInfoErrorRunnable(final Podcast39675 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		
		Toast.makeText(
				podcast
				, R.string.unable_to_get_track_info
				, Toast.LENGTH_LONG
		).show();
	}
}
