/*
 * Runnable that reports a failed track info request for a Podcast25016 by removing dialog 3 and
 * showing a long toast.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast25016TrackInfoErrorRunnable implements Runnable {
	
	Podcast25016TrackInfoErrorRunnable(Podcast25016 podcast) { activity = podcast; }
	private Podcast25016 activity;
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
