/*
 * Runnable that dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24787$18 implements Runnable {
	final Podcast24787 podcast;

	Podcast24787$18(Podcast24787 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3); // wait dialog
		Toast.makeText(podcast,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
