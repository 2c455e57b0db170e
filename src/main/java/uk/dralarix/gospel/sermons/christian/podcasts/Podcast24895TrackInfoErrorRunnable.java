/*
 * Failure path for a track info request: removes dialog 3 from podcast, then shows a long toast
 * that track info could not be got.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24895TrackInfoErrorRunnable implements Runnable {
  final Podcast24895 podcast;

  Podcast24895TrackInfoErrorRunnable(Podcast24895 podcast) {
    this.podcast = podcast;
  }

  @Override
  public final void run() {
    podcast.removeDialog(3);
    // 1 is the value of Toast.LENGTH_LONG.
    Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
  }
}
