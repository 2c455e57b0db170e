package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

/** Handler for the message telling the user that we were unable to get the track info */
final class Podcast24828$18 implements Runnable {
	final Podcast24828 podcast;
	Podcast24828$18(Podcast24828 podcast) {
		this.podcast = podcast;
	}
	@Override
	public final void run() {
		// Dialog 3 is removed first, as in the other track-info callbacks, and then a long toast
		// is shown.
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
