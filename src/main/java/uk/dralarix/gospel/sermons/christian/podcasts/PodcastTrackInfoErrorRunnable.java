/*
 * Used when track info cannot be fetched: it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message on the podcast screen.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class PodcastTrackInfoErrorRunnable
        implements Runnable
{
    final Podcast24821 podcast;

    PodcastTrackInfoErrorRunnable(final Podcast24821 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
