/*
 * Runnable for a failed track-info lookup: it closes dialog 3 and shows a long toast saying the
 * track info could not be fetched.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24869$18 implements Runnable {
	final Podcast24869 podcast;
	
	Podcast24869$18(Podcast24869 activity) {
		podcast = activity;
	}

	@Override
	public void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		
	}

}
