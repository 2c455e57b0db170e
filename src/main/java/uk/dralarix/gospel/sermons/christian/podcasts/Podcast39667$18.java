/*
 * A Runnable that closes dialog 3 on the owner and shows the unable_to_get_track_info message as a
 * long toast.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast39667$18 implements Runnable {
	
	final Podcast39667 owner;

	Podcast39667$18(Podcast39667 f18owner) {
		owner = f18owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
