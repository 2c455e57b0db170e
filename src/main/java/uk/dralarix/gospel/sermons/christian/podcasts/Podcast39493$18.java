/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast39493$18
  implements Runnable
{
  final Podcast39493 outer;

  Podcast39493$18(Podcast39493 paramPodcast)
  {
    this.outer = paramPodcast;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
