/*
 * Fills the podcast screen's track-info fields for one audio item once its tag data has loaded,
 * then opens dialog 2. Dialog 3 is removed first, and every field is set before refreshTrackInfo
 * and showDialog run, so the dialog gets a complete set of values.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class MetadataLoadedCallback implements TrackInfoCallback
{
  final Podcast24771 podcast;
  final AudioItem audioItem;

  MetadataLoadedCallback(final Podcast24771 podcast, final AudioItem audioItem)
  {
    this.podcast = podcast;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfoLoaded(final TrackInfo trackInfo)
  {
    podcast.removeDialog(3);
    podcast.showProgressBar();
    podcast.infoTitle = audioItem.title;
    if (trackInfo != null)
    {
      podcast.infoArtist = trackInfo.artist;
      podcast.infoAlbum = trackInfo.album;
      podcast.infoGenre = trackInfo.genre;
    }
    else
    {
      // A null result still opens the dialog, with artist, album and genre set to empty so that
      // values from an earlier track are not shown.
      podcast.infoArtist = "";
      podcast.infoAlbum = "";
      podcast.infoGenre = "";
    }
    podcast.infoComment = "";
    podcast.infoPath = audioItem.path;
    podcast.loadArtwork();
    podcast.showingTrackInfo = true;
    podcast.refreshTrackInfo();
    podcast.showDialog(2);
  }
}
