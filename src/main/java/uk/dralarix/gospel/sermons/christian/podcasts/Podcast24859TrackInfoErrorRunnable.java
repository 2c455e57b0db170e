/*
 * Runnable that removes dialog 3 and then reports in a long toast, with the owner as its context,
 * that the track info could not be got.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24859TrackInfoErrorRunnable implements Runnable
{
	final Podcast24859 owner;

	Podcast24859TrackInfoErrorRunnable( Podcast24859 podcast24859 )
	{
		owner = podcast24859;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// The literal 1 equals Toast.LENGTH_LONG, after dialog 3 is dismissed.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
