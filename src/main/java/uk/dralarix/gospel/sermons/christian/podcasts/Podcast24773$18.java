/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast with duration 1,
 * which is Toast.LENGTH_LONG.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24773$18 implements Runnable {
   final Podcast24773 this$0;


   Podcast24773$18(Podcast24773 podcast) {
      this.this$0 = podcast;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
