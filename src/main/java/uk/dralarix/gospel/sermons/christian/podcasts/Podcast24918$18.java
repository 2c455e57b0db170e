/*
 * A runnable that closes the waiting dialog and shows a long toast saying that track info could
 * not be fetched.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24918$18 implements Runnable {

	private final Podcast24918 podcast;

	Podcast24918$18(Podcast24918 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3); //close the waiting dialog
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
