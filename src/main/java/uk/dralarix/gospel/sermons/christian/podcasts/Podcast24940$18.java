/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24940$18 implements Runnable
{
	Podcast24940$18(Podcast24940 podcast24940)
	{
		this.podcast = podcast24940;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Podcast24940 podcast;
}
