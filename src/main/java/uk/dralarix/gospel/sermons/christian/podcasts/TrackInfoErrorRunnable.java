/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
  final Podcast24700 podcast;

  TrackInfoErrorRunnable(Podcast24700 podcast)
  {
    this.podcast = podcast;
  }

  public final void run()
  {
    podcast.removeDialog(3);
    Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
