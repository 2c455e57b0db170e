/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast39495$18 implements Runnable {
  Podcast39495$18(Podcast39495 podcast) {
    this.podcast = podcast;
  }
  
  @Override
  public final void run() {
    podcast.removeDialog(3);
    // The duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
  }
  
  private final Podcast39495 podcast;
}
