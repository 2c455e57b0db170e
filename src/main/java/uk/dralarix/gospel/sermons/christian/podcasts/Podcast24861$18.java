/*
 * Closes dialog 3 and shows unable_to_get_track_info as a long toast, using the owner as the
 * Context.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24861$18
   implements Runnable
{
   final Podcast24861 this$0;

   Podcast24861$18(Podcast24861 podcast24861)
   {
      this$0 = podcast24861;
   }

   @Override
   public final void run()
   {
      this$0.removeDialog(3);
      Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
