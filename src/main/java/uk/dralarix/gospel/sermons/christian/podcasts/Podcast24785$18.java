package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

/** Closes the wait dialog and reports that the track info could not be got */
final class TrackInfoErrorToast implements Runnable {
	final Podcast24785 podcast;
	
	TrackInfoErrorToast(final Podcast24785 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		// Toast.makeText needs a thread with a Looper, so run this on the UI thread.
		Toast.makeText(
				podcast,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show();
	}
}
