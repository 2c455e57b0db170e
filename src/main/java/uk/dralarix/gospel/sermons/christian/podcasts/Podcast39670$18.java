/*
 * Removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast39670$18
		implements Runnable
{
	final Podcast39670 podcast;

	Podcast39670$18(Podcast39670 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}
}
