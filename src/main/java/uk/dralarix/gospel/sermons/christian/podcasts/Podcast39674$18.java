/*
 * Removes dialog 3 on the outer object and shows a long toast with the unable_to_get_track_info
 * string.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast39674$18 implements Runnable {

  Podcast39674$18(final Podcast39674 podcast39674) {
    super();
    this.outer = podcast39674;	
  }
	
  final Podcast39674 outer;

  
  @Override
  public void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
