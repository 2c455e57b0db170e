/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info message.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24937$18 implements Runnable {
	final Podcast24937 this$0;

	Podcast24937$18(Podcast24937 paramPodcast24937) {
		this.this$0 = paramPodcast24937;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
