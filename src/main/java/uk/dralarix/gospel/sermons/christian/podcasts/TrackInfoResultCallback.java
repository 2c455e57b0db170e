/*
 * Fills the podcast's track info fields from a looked-up TrackInfo plus the item's title and
 * description, loads the persisted image and opens dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class TrackInfoResultCallback implements TrackInfoCallback
{
  final Podcast24700 podcast;
  final AudioItem item;

  TrackInfoResultCallback(Podcast24700 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    podcast.removeDialog(3);
    podcast. saveDisplayedTrackInfoItem();
    podcast.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year left blank.
    if (trackInfo != null)
    {
      podcast.trackInfoArtist = trackInfo.artist;
      podcast.trackInfoAlbum = trackInfo.album;
      podcast.trackInfoYear = trackInfo.year;
    }
    else
    {
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
    }
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    podcast.loadPersistedTrackInfoImage();
    podcast.showingTrackInfo = true;
    // Unlike ShowTrackInfoRunnable, the displayed item is cleared only after the fields are
    // filled, just before the dialog opens.
    podcast. clearDisplayedTrackInfoItem();
    podcast.showDialog(2);
  }
}
