/*
 * Closes dialog 3 and reports in a toast that track info could not be fetched.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24818$18
  implements Runnable
{
  final Podcast24818 outer;

  Podcast24818$18(Podcast24818 podcast)
  {
    this.outer = podcast;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
