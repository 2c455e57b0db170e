/*
 * A Runnable bound to one Podcast24897 that ends a failed track info request by dropping dialog 3
 * and showing an error toast.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24897TrackInfoFailureRunnable
	implements Runnable
{

	/**
	 * The activity whose dialog is removed and which serves as the toast's Context.
	 */
	final Podcast24897 outer;

	Podcast24897TrackInfoFailureRunnable(Podcast24897 podcast)
	{
		outer = podcast;
	}

	/**
	 * Removes dialog 3. The duration value 1 is Toast.LENGTH_LONG.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
