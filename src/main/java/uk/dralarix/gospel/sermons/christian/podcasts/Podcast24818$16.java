/*
 * Callback that fills the outer Podcast24818's track-info fields from a TrackInfo result and then
 * shows dialog 2. Dialog 3 is removed first, old values are cleared, the new ones are bound, and
 * showingTrackInfo is set before the dialog is reset and shown.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24818$16
  implements TrackInfoCallback
{
  final Podcast24818 outer;
  final AudioItem item;

  Podcast24818$16(Podcast24818 podcast, AudioItem audioItem)
  {
    this.outer = podcast;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    Podcast24818.clearTrackInfo(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year as empty strings, so none of them is null when
    // bound.
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    // The Shoutcast field is blanked in both cases, and the description comes from the item rather
    // than from trackInfo.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Podcast24818.bindTrackInfo(this.outer);
    this.outer.showingTrackInfo = true;
    Podcast24818.resetTrackInfoDialog(this.outer);
    this.outer.showDialog(2);
  }
}
