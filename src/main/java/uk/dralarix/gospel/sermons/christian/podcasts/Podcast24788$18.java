/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a toast;
 * duration 1 is Toast.LENGTH_LONG.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24788$18
  implements Runnable
{
  final Podcast24788 podcast;

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
  }

  Podcast24788$18(Podcast24788 podcast)
  {
    this.podcast = podcast;
  }
}
