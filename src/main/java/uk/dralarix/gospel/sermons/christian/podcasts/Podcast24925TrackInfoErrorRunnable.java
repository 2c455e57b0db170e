/*
 * On a failed track-info request, run removes the podcast's dialog 3 and shows a long toast with
 * the unable-to-get-track-info message.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24925TrackInfoErrorRunnable implements Runnable
{
    final Podcast24925 podcast;

    Podcast24925TrackInfoErrorRunnable(Podcast24925 activity) {
        this.podcast = activity;
    }

    @Override
    public final void run() {

        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
