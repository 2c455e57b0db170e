/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24820$18 implements Runnable
{
	final Podcast24820 outer;

	Podcast24820$18(final Podcast24820 paramPodcast24820)
	{
		outer = paramPodcast24820;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
