/*
 * Runnable that removes dialog 3 from the Podcast24772 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	
	final Podcast24772 podcast;

	TrackInfoErrorTask(Podcast24772 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		
		// show a toast with the track error...
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
