/*
 * A Runnable that removes the owner's dialog with id 3, then shows a long toast saying track
 * information could not be obtained.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable {
  final Podcast24866 owner;
  
  UnableToGetInfoTask(final Podcast24866 owner) {
    this.owner = owner;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
