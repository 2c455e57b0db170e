/*
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24917$18 implements Runnable
{
	final Podcast24917 this$0;
	
	Podcast24917$18(Podcast24917 podcast24917)
	{
		this$0 = podcast24917;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// The duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
