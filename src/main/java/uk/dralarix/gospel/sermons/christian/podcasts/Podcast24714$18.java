/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the
 * podcast as the context.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

//Anonymous runnable used by Podcast24714
final class Podcast24714$18
		implements Runnable {
		final Podcast24714 podcast;
		
		Podcast24714$18(Podcast24714 podcast) {
			this.podcast = podcast;
		}
		
		@Override
		public final void run() {
			podcast.removeDialog(3);
			Toast.
					makeText(podcast, R.string.unable_to_get_track_info, 
								 Toast.LENGTH_LONG).
								 show();
		}
	}
