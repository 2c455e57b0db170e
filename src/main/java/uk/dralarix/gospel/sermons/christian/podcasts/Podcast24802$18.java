/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24802$18
  implements Runnable {

    Podcast24802$18(Podcast24802 pPodcast)
    {
        podcast = pPodcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }

    final Podcast24802 podcast;
}
