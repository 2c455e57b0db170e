/*
 * Removes dialog 3 and shows the unable_to_get_track_info text as a long toast, since duration 1
 * is Toast.LENGTH_LONG.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24848$18 implements Runnable {
	final Podcast24848 podcast;

	Podcast24848$18(final Podcast24848 podcast24848) {
		super();
		this.podcast = podcast24848;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}

}
