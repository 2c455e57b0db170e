/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying the track info could
 * not be obtained.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class InformThatTrackInfoNotAvailable implements Runnable {

	/** The activity showing the track info. */
	private final Podcast39684 activity;

	InformThatTrackInfoNotAvailable(final Podcast39684 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		CharSequence text = activity.getText(R.string.unable_to_get_track_info);
		Toast message = Toast.makeText(activity, text, Toast.LENGTH_LONG);
		message.show();
	}
}
