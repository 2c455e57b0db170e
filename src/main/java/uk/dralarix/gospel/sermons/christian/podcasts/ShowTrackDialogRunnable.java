/*
 * Opens track-info dialog 2 for an audio item using only its title and path, with artist, album,
 * genre and comment left empty.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class ShowTrackDialogRunnable implements Runnable
{
  final Podcast24771 podcast;
  final AudioItem audioItem;

  ShowTrackDialogRunnable(final Podcast24771 podcast, final AudioItem audioItem)
  {
    this.podcast = podcast;
    this.audioItem = audioItem;
  }

  @Override
  public final void run()
  {
    podcast.removeDialog(3);
    podcast.showProgressBar();
    // This runs before the fields below are assigned, whereas MetadataLoadedCallback calls it
    // after assigning them.
    podcast.refreshTrackInfo();
    podcast.infoTitle = audioItem.title;
    podcast.infoArtist = "";
    podcast.infoAlbum = "";
    podcast.infoGenre = "";
    podcast.infoComment = "";
    podcast.infoPath = audioItem.path;
    podcast.loadArtwork();
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
  }
}
