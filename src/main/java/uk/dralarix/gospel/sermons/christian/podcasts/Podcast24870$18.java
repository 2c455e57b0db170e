/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info message.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24870$18 implements Runnable {
	final Podcast24870 owner;

	Podcast24870$18(Podcast24870 podcast) {
		owner = podcast;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
