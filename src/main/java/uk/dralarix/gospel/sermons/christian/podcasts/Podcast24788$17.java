/*
 * Runnable that removes dialog 3 and shows dialog 2 with track info built from the item alone:
 * title and description come from the item and every other track-info field is blanked. Unlike
 * Podcast24788$16, access$4500 runs here before the fields are filled.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24788$17
  implements Runnable
{
  final Podcast24788 podcast;
  final AudioItem item;

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Podcast24788.access$4300(this.podcast);
    Podcast24788.access$4500(this.podcast);
    this.podcast.trackInfoTitle = this.item.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    Podcast24788.access$4000(this.podcast);
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }

  Podcast24788$17(Podcast24788 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
}
