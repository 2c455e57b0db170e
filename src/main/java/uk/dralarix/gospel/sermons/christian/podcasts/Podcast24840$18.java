/*
 * Runnable that dismisses dialog 3 and shows a long toast saying track info could not be obtained,
 * leaving every track-info field unchanged.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable  {

	final Podcast24840 podcast;

	UnableToGetTrackInfoTask(Podcast24840 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
