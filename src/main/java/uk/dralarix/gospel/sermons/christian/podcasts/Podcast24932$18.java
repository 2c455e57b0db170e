/*
 * Runnable that removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24932$18
    implements Runnable
{

    Podcast24932$18(Podcast24932 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // The screen object serves as the Context for the toast.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }

    final Podcast24932 podcast;
}
