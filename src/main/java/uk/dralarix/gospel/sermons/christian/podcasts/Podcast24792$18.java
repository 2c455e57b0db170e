/*
 * Runs against the given Podcast24792 activity: it removes dialog 3, then shows a long toast
 * saying the track info could not be fetched.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24792$18 implements Runnable {
	/**
	 * Enclosing activity.
	 */
	final Podcast24792 podcast;

	Podcast24792$18(Podcast24792 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {

    	// Dismiss the "getting info" dialog.
		podcast.removeDialog(3);

		Toast
		.makeText(
				podcast,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show();
    }
}
