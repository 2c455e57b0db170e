package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

/**
 * Closes the progress dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class TrackInfoFailedRunnable implements Runnable
{
	final Podcast24846 podcast;
	TrackInfoFailedRunnable (Podcast24846 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		// Dialog 3 shows that the track info is being fetched.
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
