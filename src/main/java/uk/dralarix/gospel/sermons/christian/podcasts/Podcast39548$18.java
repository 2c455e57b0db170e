/*
 * Runnable that dismisses dialog 3 and reports that track info could not be fetched.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast39548$18
implements Runnable {
	final Podcast39548 outer;

	Podcast39548$18(Podcast39548 _this) {
		this.outer = _this;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
