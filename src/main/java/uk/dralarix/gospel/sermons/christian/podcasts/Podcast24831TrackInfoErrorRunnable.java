/*
 * Runnable for a failed track-info lookup on Podcast24831: it removes dialog 3 and shows
 * unable_to_get_track_info as a long toast.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24831TrackInfoErrorRunnable implements Runnable {
		final Podcast24831 podcast;

		Podcast24831TrackInfoErrorRunnable(Podcast24831 podcast) {
			this.podcast = podcast;
		}

		@Override
		public final void run() {
			podcast.removeDialog(3);
			Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
