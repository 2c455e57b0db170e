/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast on
 * the Podcast24911 screen.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24911$18 implements Runnable {
	
	final Podcast24911 podcast;
	
	Podcast24911$18(Podcast24911 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
					
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
