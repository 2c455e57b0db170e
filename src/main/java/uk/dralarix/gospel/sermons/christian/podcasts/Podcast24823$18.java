/*
 * Runs when track info can't be obtained: removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string, using Podcast24823 as the context.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

	final class Podcast24823$18
		implements Runnable
	{
		final private Podcast24823 podcast;
		
		Podcast24823$18(final Podcast24823 podcast)
		{
			this.podcast = podcast;
		}
		
		@Override
		final public void 
		run() 
		{
			// Dismiss the "fetching track" dialog.
			podcast.removeDialog(3);
			Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	};
