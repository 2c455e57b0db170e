/*
 * Runnable that ends a failed track-info request on Podcast24810: it removes dialog 3 and shows
 * unable_to_get_track_info as a long toast.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24810TrackInfoErrorTask implements Runnable {
	Podcast24810TrackInfoErrorTask(Podcast24810 activity) {
		this.activity = activity;
	}

	final Podcast24810 activity;

	@Override
	public final void run() {
		// Dismiss the track info request dialog.
		activity.removeDialog(3);

		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
