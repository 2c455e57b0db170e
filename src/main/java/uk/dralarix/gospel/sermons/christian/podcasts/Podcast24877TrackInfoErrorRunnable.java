/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string to the user as a
 * long toast.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24877TrackInfoErrorRunnable implements Runnable {
	Podcast24877TrackInfoErrorRunnable(Podcast24877 podcast24877)
	{
		this.activity = podcast24877;
	}
	final Podcast24877 activity;


	@Override
	public final void run() {
		// Dialog 3 shows the track info progress.
		activity.removeDialog(3);
		Toast.makeText(activity, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}

}
