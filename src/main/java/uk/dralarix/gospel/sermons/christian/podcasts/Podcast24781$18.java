/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * podcast as the Context.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24781$18 implements Runnable
{
	final Podcast24781 podcast;
  Podcast24781$18(Podcast24781 paramPodcast24781)
  {
    podcast = paramPodcast24781;
  }

  @Override
  public final void run()
  {
    podcast.removeDialog(3);
    Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
