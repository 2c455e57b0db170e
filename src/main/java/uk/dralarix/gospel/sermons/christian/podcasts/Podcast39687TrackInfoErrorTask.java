/*
 * Runnable that removes host's dialog 3 and shows a long toast with the unable-to-get-track-info
 * string.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast39687TrackInfoErrorTask implements Runnable {
	
	final Podcast39687 host;

	Podcast39687TrackInfoErrorTask(Podcast39687 host) {
		this.host = host;
	}

	@Override
	public void run() {
		host.removeDialog(3);
		Toast.makeText(host, 
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
