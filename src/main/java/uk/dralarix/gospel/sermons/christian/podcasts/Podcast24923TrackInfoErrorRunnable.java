/*
 * On a failed track-info request, run removes the podcast's dialog 3 and shows a long toast saying
 * the track info could not be got.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24923TrackInfoErrorRunnable implements Runnable
{
	final Podcast24923 podcast;

	Podcast24923TrackInfoErrorRunnable(Podcast24923 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
