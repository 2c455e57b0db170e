/*
 * Runnable that removes dialog 3 on outer and shows a long toast saying track info could not be
 * fetched.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24892$18
	implements Runnable {
		final Podcast24892 outer;

		Podcast24892$18(final Podcast24892 podcast2) {
			outer = podcast2;
		}

		@Override
		public final void run() {
			outer.removeDialog(3);
			Toast
					.makeText(
					outer, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG)
					.show();
		}
	}
