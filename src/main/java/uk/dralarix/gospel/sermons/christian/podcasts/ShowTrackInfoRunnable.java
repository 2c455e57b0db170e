/*
 * Shows the track info dialog for an item using only its own title and description. It removes
 * dialog 3, saves and then clears the displayed item, blanks the other fields, loads the persisted
 * image and opens dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class ShowTrackInfoRunnable implements Runnable
{
  final Podcast24700 podcast;
  final AudioItem item;

  ShowTrackInfoRunnable(Podcast24700 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  public final void run()
  {
    podcast.removeDialog(3);
    podcast. saveDisplayedTrackInfoItem();
    podcast. clearDisplayedTrackInfoItem();
    podcast.trackInfoTitle = item.title;
    podcast.trackInfoArtist = "";
    podcast.trackInfoAlbum = "";
    podcast.trackInfoYear = "";
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    podcast.loadPersistedTrackInfoImage();
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
  }
}
