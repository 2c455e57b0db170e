/*
 * Closes dialog 3 on the given Podcast24706 and shows a long toast saying track info could not be
 * fetched.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24706TrackInfoErrorRunnable
        implements Runnable
{
    Podcast24706TrackInfoErrorRunnable(Podcast24706 paramPodcast)
    {
        this.podcast = paramPodcast;
    }
    /**
     * Also the Context passed to Toast.makeText.
     */
    final Podcast24706 podcast;
    @Override
    public final void run()
    {
        this.podcast.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message shows.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
