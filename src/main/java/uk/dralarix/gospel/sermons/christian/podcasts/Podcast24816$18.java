/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24816$18 implements Runnable {
  final Podcast24816 this$0;

  Podcast24816$18(Podcast24816 podcast24816) {
    this.this$0 = podcast24816;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
