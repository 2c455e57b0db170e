/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24768$18 implements Runnable
{
	final Podcast24768 podcast;
	
	Podcast24768$18(Podcast24768 podcast)
	{
		this.podcast = podcast;
	}
	
	@Override
	public final void run()
	{
		this.podcast.removeDialog(3);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
