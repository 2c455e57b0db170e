/*
 * Runnable that closes the retrieval progress dialog and shows a long toast saying the track info
 * could not be retrieved.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24710ErrorTask implements Runnable {

	final Podcast24710 podcast;

	Podcast24710ErrorTask(Podcast24710 podcast) { this.podcast = podcast; }

	@Override
	public final void run() {
		// Dialog id 3 is the retrieval progress dialog.
		podcast.removeDialog(3);
		Toast.makeText(podcast,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
