package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

// Tells the user that the track info could not be loaded

final class Podcast24825$18
implements Runnable
{
	final Podcast24825 this$0;

	Podcast24825$18(Podcast24825 podcast)
	{
		this$0 = podcast;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is closed before the toast appears.
		this$0.removeDialog(3);
		// The duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
