package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track information could not be retrieved.
 */
final class Podcast24867$18 implements Runnable {
  final Podcast24867 podcast;

  /**
   * Creates a new Runnable that reports that the track information could not be retrieved.
   */
  Podcast24867$18 (Podcast24867 podcast) {
    super();
    this.podcast = podcast;
  } // Podcast24867$18

  @Override
  public final void run () {
    podcast.removeDialog(3);
    Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  } // run
} // Podcast24867$18
