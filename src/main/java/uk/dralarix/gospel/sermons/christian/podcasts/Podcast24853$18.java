/*
 * Removes dialog 3 on the bound activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24853$18 implements Runnable {

    final Podcast24853 activity;

    Podcast24853$18(Podcast24853 activity) {
        this.activity = activity;
    }

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
