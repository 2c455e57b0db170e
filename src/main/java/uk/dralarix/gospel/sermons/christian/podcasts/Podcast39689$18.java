/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a toast with
 * duration 1, the value of Toast.LENGTH_LONG.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast39689$18
  implements Runnable
{
  final Podcast39689 this$0;

  Podcast39689$18(Podcast39689 podcast)
  {
    this$0 = podcast;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
