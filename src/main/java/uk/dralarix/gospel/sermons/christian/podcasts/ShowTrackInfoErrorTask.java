/*
 * Runnable that closes dialog 3 on the Podcast24838 screen and shows a long toast saying track
 * info could not be fetched.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable
{
    final Podcast24838 podcast;

    ShowTrackInfoErrorTask(Podcast24838 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
