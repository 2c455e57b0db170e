/*
 * Runnable for a failed track-info lookup on Podcast24771: it removes dialog 3 and shows a long
 * toast with the unable_to_get_track_info string.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24771TrackInfoErrorRunnable implements Runnable
{
  final Podcast24771 podcast;

  Podcast24771TrackInfoErrorRunnable(final Podcast24771 podcast)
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
