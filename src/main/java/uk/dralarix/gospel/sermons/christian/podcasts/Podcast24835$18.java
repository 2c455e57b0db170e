/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24835$18 implements Runnable {
	
	final Podcast24835 podcast;
	
	Podcast24835$18(Podcast24835 podcast) {
		 this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		 podcast.removeDialog(3);
		 Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}
}
