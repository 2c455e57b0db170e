package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

// Tell the user there was a problem getting track information
final class Podcast24896$18 implements Runnable {
	final Podcast24896 podcast;

	Podcast24896$18(Podcast24896 paramPodcast) {
		podcast = paramPodcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		// Dialog 3 is removed first, as in the paths that succeed.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}
}
