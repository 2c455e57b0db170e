package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24789$18 implements Runnable {
	final Podcast24789 podcast;

	/**
	 * Constructor passes in reference to {@link Podcast24789}.
	 *
	 * @param podcast is a reference to the {@link Podcast24789}.
	 */
	Podcast24789$18(Podcast24789 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		// Remove the previous dialog
		podcast.removeDialog(3);

		Toast.makeText(podcast, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
