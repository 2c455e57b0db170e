/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast on
 * the podcast activity.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24849TrackInfoErrorTask implements Runnable
{
    final Podcast24849 podcast;

    Podcast24849TrackInfoErrorTask(final Podcast24849 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public void run()
    {
        podcast.removeDialog(3);

        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
