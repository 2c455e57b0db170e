/*
 * Track-info callback for one audio item: it removes dialog 3, copies the item's name and location
 * plus the info's title, artist and album into the podcast's info fields, then marks info as
 * showing and opens dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39671$16
  implements TrackInfoCallback
{
  final Podcast39671 podcast;
  final AudioItem item;

  Podcast39671$16(Podcast39671 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.podcast.removeDialog(3);
    Podcast39671.access$4300(this.podcast);
    this.podcast.infoName = this.item.name;
    // A null info leaves title, artist and album empty; the comment is cleared in both cases.
    if (info != null)
    {
      this.podcast.infoTitle = info.title;
      this.podcast.infoArtist = info.artist;
      this.podcast.infoAlbum = info.album;
    }
    else
    {
      this.podcast.infoTitle = "";
      this.podcast.infoArtist = "";
      this.podcast.infoAlbum = "";
    }
    this.podcast.infoComment = "";
    this.podcast.infoLocation = this.item.location;
    Podcast39671.access$4000(this.podcast);
    this.podcast.showingInfo = true;
    Podcast39671.access$4500(this.podcast);
    this.podcast.showDialog(2);
  }
}
