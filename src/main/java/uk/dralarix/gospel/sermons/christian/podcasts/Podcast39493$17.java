/*
 * Runnable that closes dialog 3 and opens dialog 2 for one AudioItem, using only the item's title
 * and description.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39493$17
  implements Runnable
{
  final Podcast39493 outer;
  final AudioItem item;

  Podcast39493$17(Podcast39493 paramPodcast, AudioItem paramAudioItem)
  {
    this.outer = paramPodcast;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Podcast39493.access$4300(this.outer);
    Podcast39493.access$4500(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    // Cleared so values from an earlier track do not show up in the dialog.
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Podcast39493.access$4000(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
