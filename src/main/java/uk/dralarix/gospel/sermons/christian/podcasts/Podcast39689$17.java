/*
 * Runnable that shows dialog 2 for one AudioItem without track details: dialog 3 is removed, title
 * and description come from the item, and artist, album, year and trackInfoShoutcast are set to
 * empty strings before showDialog(2).
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39689$17
  implements Runnable
{
  final Podcast39689 this$0;
  final AudioItem val$item;

  Podcast39689$17(Podcast39689 podcast, AudioItem item)
  {
    this$0 = podcast;
    val$item = item;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Podcast39689.access$4300(this$0);
    Podcast39689.access$4500(this$0);
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Podcast39689.access$4000(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
