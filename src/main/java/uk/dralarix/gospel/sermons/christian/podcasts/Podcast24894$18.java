package uk.dralarix.gospel.sermons.christian.podcasts;

import android.widget.Toast;

final class Podcast24894$18 implements Runnable
{
  private final Podcast24894          owner;

  Podcast24894$18(Podcast24894 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    // Closes the dialog first, then shows a long toast instead of the info dialog.
    owner.removeDialog(3);
    // Couldn't get track info, so can't show the usual info dialog
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
