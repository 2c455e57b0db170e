/*
 * Handles a failed track-info lookup: run removes the owner's dialog with id 3, then shows a long
 * toast, with the owner as its Context, saying track info could not be got.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24883TrackInfoErrorRunnable implements Runnable {
	
	final Podcast24883 owner;
	
	Podcast24883TrackInfoErrorRunnable(Podcast24883 owner) {
		this.owner = owner;
		
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
