/*
 * Closes the waiting dialog and shows a long toast saying track info could not be fetched.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24829$18 implements Runnable
	{
	Podcast24829$18( final Podcast24829 podcast )
		{
		this.podcast = podcast;
		}
	
	@Override
	public final void run()
		{
		this.podcast.removeDialog(3);		// track info "please wait" dialog
		Toast.makeText(this.podcast,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
		}
	
	final Podcast24829 podcast;
	}
