/*
 * Closes dialog 3 and shows a long toast from the string unable_to_get_track_info.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24814$18 implements java.lang.Runnable {
  Podcast24814$18(Podcast24814 podcast) {
    this.podcast = podcast;
  }

  @Override
  public final void run() {
    podcast.removeDialog(3);
    Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Podcast24814 podcast;
}
