package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

/**
 * Runnable to tell the user that no track info is available.
 */
final class Podcast24780$18 implements Runnable {

	/**
	 * The Podcast24780 instance that created this Runnable.
	 */
	final Podcast24780 podcast;

	/**
	 * Creates the Runnable.
	 *
	 * <p>Sets the readonly fields.</p>
	 *
	 * @param podcast The podcast that created this instance.
	 */
	Podcast24780$18(Podcast24780 podcast) {
		this.podcast = podcast;
	}

	/**
	 * Tell the user that no track info is available.
	 */
	@Override
	public final void run() {
		// Dismisses dialog 3 without showing the track info dialog; the message is shown instead.
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
