/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final
class Podcast24890$18
		implements Runnable
{
	final Podcast24890 podcast;

	Podcast24890$18
			( Podcast24890 podcast )
	{
		this.podcast = podcast;
	}

	@Override
	public
	void run()
	{
		podcast.removeDialog( 3 );
		Toast.makeText( podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
