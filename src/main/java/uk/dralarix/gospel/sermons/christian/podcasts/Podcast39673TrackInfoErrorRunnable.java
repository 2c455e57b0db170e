/*
 * On a failed track info lookup, closes dialog 3 and shows a long toast, leaving the stored track
 * fields and showingTrackInfo unchanged.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast39673TrackInfoErrorRunnable implements Runnable {

	final Podcast39673 podcast;
	
	Podcast39673TrackInfoErrorRunnable(Podcast39673 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
