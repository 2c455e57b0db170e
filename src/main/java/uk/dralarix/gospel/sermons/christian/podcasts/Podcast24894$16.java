/*
 * Callback that fills the owner's track-info fields from the item and a TrackInfo result, then
 * swaps dialog 3 for dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24894$16 implements TrackInfoCallback
{
  private final Podcast24894          owner;
  private final AudioItem item;

  Podcast24894$16(Podcast24894 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @ Override
  public final void onTrackInfo(final TrackInfo metadataTracker)
  {
    owner.removeDialog(3);
    owner.clearActionBarWaitingState();
    owner.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings so
    // that no earlier track's values remain.
    if (metadataTracker != null)
    {
      owner.trackInfoArtist = metadataTracker.artist;
      owner.trackInfoAlbum = metadataTracker.album;
      owner.trackInfoYear = metadataTracker.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    // Called only after every track-info field is set, so it sees this item's values.
    owner.fillDataSources();

    owner.showingTrackInfo = true;
    owner.refreshActionBar();

    owner.showDialog(2);
  }
}
