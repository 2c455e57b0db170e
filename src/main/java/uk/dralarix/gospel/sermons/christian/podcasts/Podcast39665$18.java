/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast39665$18 implements Runnable {
	final Podcast39665 owner;

	Podcast39665$18(Podcast39665 podcast) {
		owner = podcast;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
