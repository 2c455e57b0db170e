/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a toast; 1 is the value of
 * Toast.LENGTH_LONG.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24855$18 implements Runnable
{
  final Podcast24855 podcast;

  Podcast24855$18(Podcast24855 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
  }
}
