/*
 * Fills the podcast's track-info fields for one item when track info arrives, then shows dialog 2
 * after first removing dialog 3. Title and description come from the item; artist, album and year
 * come from trackInfo, or are blanked when it is null; the shoutcast field is always blanked.
 * showingTrackInfo is set just before access$4500 and the dialog.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24788$16
  implements TrackInfoCallback
{
  final Podcast24788 podcast;
  final AudioItem item;

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.podcast.removeDialog(3);
    Podcast24788.access$4300(this.podcast);
    this.podcast.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.podcast.trackInfoArtist = trackInfo.artist;
      this.podcast.trackInfoAlbum = trackInfo.album;
      this.podcast.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    }
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    Podcast24788.access$4000(this.podcast);
    this.podcast.showingTrackInfo = true;
    Podcast24788.access$4500(this.podcast);
    this.podcast.showDialog(2);
  }

  Podcast24788$16(Podcast24788 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
}
