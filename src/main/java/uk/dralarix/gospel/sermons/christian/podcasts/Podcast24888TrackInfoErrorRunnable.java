/*
 * Handles a failed track-info request: run removes the owner's dialog 3 and shows a long toast
 * saying track info could not be got.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24888TrackInfoErrorRunnable implements Runnable {
    private final Podcast24888 owner;
    
    Podcast24888TrackInfoErrorRunnable(Podcast24888 owner) { 
    	this.owner = owner;
    }
    
	@Override
	public final void run() {
		owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
	}
}
