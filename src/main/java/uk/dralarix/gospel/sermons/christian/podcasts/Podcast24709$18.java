/*
 * Runnable for when track info cannot be fetched: it closes the waiting dialog and shows a long
 * toast in place of the information dialog.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24709$18 implements Runnable {
	
	final Podcast24709 podcast;
    
	Podcast24709$18(Podcast24709 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
    	podcast.removeDialog(3); // Dialog shown while getting track info
    	Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
