/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24880$18
  implements Runnable
{

  Podcast24880$18(Podcast24880 podcast24880)
  {
    activity = podcast24880;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }

  final Podcast24880 activity;
}
