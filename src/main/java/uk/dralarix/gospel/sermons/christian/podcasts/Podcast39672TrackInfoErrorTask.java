package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

/**
 * A {@link Runnable} which removes the track info loading dialog and shows an error toast
 * when no track info could be obtained.
 */
final class Podcast39672TrackInfoErrorTask implements Runnable {
	final Podcast39672 podcast;
	Podcast39672TrackInfoErrorTask(Podcast39672 podcast) {
		this.podcast = podcast;
	}
	@Override
	public final void run() {
		// Removes dialog 3 and shows only a long toast; no track info dialog is opened.
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
