/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a toast on the activity.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class  Podcast24845$18
implements Runnable
{
	@Override
	public void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	Podcast24845$18(Podcast24845 podcast24845)
	{
		activity = podcast24845;
	}

	final Podcast24845 activity;
}
