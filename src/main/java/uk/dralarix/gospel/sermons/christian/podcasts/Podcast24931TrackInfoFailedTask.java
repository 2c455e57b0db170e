/*
 * Runnable that, when run, removes the owner's managed dialog 3 and then shows a long toast with
 * the unable-to-get-track-info text.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24931TrackInfoFailedTask implements Runnable {

	private final Podcast24931 owner;

	Podcast24931TrackInfoFailedTask(Podcast24931 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}

}
