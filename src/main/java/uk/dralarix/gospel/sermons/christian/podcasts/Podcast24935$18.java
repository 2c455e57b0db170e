/*
 * Removes dialog 3 and shows the unable_to_get_track_info message in a long Toast.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24935$18 implements Runnable {
	
	final Podcast24935 this$0;
	
	@Override
	public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(
        	this$0, 
        	R.string.unable_to_get_track_info, 
        	Toast.LENGTH_LONG).show();
	}
	
	Podcast24935$18(Podcast24935 podcast24935) {
		super();
		this$0 = podcast24935;
	}
}
