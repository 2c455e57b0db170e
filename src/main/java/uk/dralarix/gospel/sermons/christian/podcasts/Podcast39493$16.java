/*
 * Track-info callback for one AudioItem on a Podcast39493: it closes dialog 3, fills the outer
 * trackInfo fields from the result, marks track info as showing and opens dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39493$16
  implements TrackInfoCallback
{
  final Podcast39493 outer;
  final AudioItem item;

  Podcast39493$16(Podcast39493 paramPodcast, AudioItem paramAudioItem)
  {
    this.outer = paramPodcast;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.outer.removeDialog(3);
    Podcast39493.access$4300(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year instead of keeping an earlier track's values;
    // the title and description come from the item either way.
    if (paramTrackInfo != null)
    {
      this.outer.trackInfoArtist = paramTrackInfo.artist;
      this.outer.trackInfoAlbum = paramTrackInfo.album;
      this.outer.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Podcast39493.access$4000(this.outer);
    this.outer.showingTrackInfo = true;
    Podcast39493.access$4500(this.outer);
    this.outer.showDialog(2);
  }
}
