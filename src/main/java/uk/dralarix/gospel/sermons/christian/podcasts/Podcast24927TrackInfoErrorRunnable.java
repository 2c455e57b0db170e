/*
 * Runnable that reports a failed track info lookup on its Podcast24927 by removing dialog 3 and
 * then showing a long toast.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24927TrackInfoErrorRunnable implements Runnable
{
	final Podcast24927 owner;
	
	Podcast24927TrackInfoErrorRunnable(Podcast24927 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
