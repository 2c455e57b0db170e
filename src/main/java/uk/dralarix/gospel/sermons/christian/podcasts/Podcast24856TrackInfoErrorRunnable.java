/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24856TrackInfoErrorRunnable implements Runnable {
	
	final Podcast24856 podcast;
	
	Podcast24856TrackInfoErrorRunnable(Podcast24856 podcast) { this.podcast = podcast; }
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
