/*
 * Removes dialog 3 from the given activity and shows a long toast saying that track info could not
 * be obtained.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable
{
	final Podcast24830 podcast;

	TrackInfoFailureRunnable(Podcast24830 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast,
		R.string.unable_to_get_track_info, 
		Toast.LENGTH_LONG).show();
	}
}
