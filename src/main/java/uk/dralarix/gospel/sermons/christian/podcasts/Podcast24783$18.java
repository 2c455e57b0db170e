/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string in a toast on the
 * activity.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24783$18 implements Runnable {
	final Podcast24783 activity;

	Podcast24783$18(Podcast24783 podcast) {
		this.activity = podcast;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
