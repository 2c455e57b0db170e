/*
 * Closes dialog 3 on the given Podcast24803 and shows a long toast saying track info could not be
 * fetched.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{

	private final Podcast24803 podcast;
	
	TrackInfoErrorToast(Podcast24803 pod)
	{
		podcast = pod;
	}
	
	@Override
	public void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
