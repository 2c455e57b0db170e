/*
 * Runnable for a failed track-info lookup on Podcast24817 that removes dialog 3 and shows
 * unable_to_get_track_info as a long toast.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24817TrackInfoErrorRunnable
		implements
			Runnable {

	private final Podcast24817 owner;

	Podcast24817TrackInfoErrorRunnable(Podcast24817 podcast) {
		this.owner = podcast;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
