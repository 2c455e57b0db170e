/*
 * Runnable that removes dialog 3 from the owning Podcast24939 and shows a toast with the
 * unable_to_get_track_info string.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24939$18
	implements Runnable
{

	final Podcast24939 this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Podcast24939$18(Podcast24939 podcast24939)
	{
		this$0 = podcast24939;
	}
}
