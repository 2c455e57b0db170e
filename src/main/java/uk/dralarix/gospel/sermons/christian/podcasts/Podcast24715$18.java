/*
 * Removes dialog 3 and shows the unable_to_get_track_info toast with duration 1, the long
 * duration, using the activity as its Context.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24715$18 implements Runnable {
	final Podcast24715 this$0;
	
	Podcast24715$18(final Podcast24715 this$0) {
		this.this$0 = this$0;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
