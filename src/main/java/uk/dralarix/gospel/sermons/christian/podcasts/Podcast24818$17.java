/*
 * Shows dialog 2 for an item with no fetched metadata: it removes dialog 3, clears and resets the
 * track-info state, then fills in only the item's title and description, leaving artist, album,
 * year and Shoutcast empty before binding.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24818$17
  implements Runnable
{
  final Podcast24818 outer;
  final AudioItem item;

  Podcast24818$17(Podcast24818 podcast, AudioItem audioItem)
  {
    this.outer = podcast;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Podcast24818.clearTrackInfo(this.outer);
    Podcast24818.resetTrackInfoDialog(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Podcast24818.bindTrackInfo(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
