/*
 * Callback that fills the Podcast39689 track-info fields for one AudioItem and opens dialog 2.
 * Title and description come from the item; artist, album and year come from the received
 * trackInfo, or are empty strings when it is null. Dialog 3 is removed first, and the fields are
 * set before showDialog(2) so the dialog can show them.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39689$16
  implements TrackInfoCallback
{
  final Podcast39689 this$0;
  final AudioItem val$item;

  Podcast39689$16(Podcast39689 podcast, AudioItem item)
  {
    this$0 = podcast;
    val$item = item;
  }

  @Override
  public final void onTrackInfoReceived(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    Podcast39689.access$4300(this$0);
    this$0.trackInfoTitle = val$item.title;
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Podcast39689.access$4000(this$0);
    this$0.showingTrackInfo = true;
    Podcast39689.access$4500(this$0);
    this$0.showDialog(2);
  }
}
