/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the podcast as the toast's context.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24943ToastTask implements Runnable 
{
	final Podcast24943 podcast;
	
	Podcast24943ToastTask(Podcast24943 podcast)
	{
		this.podcast = podcast;
	}
	
	@Override
	public final void run() 
	{
        this.podcast.removeDialog(3);
        showToast(R.string.unable_to_get_track_info);
	}
	
    // Show something transient to the user
    private void showToast(int resId)
    {
        Toast.makeText(this.podcast, resId, Toast.LENGTH_LONG).show();
    }
}
