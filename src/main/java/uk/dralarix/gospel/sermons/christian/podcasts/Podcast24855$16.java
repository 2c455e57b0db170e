/*
 * When a lookup finishes, it fills the Podcast24855 track-info fields for one item and shows
 * dialog 2. Artist, album and year come from the result when there is one and are blanked
 * otherwise; title and description come from the item.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24855$16 implements TrackInfoCallback
{
  final Podcast24855 podcast;
  final AudioItem item;

  Podcast24855$16(Podcast24855 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfoReady(TrackInfo result)
  {
    this.podcast.removeDialog(3);
    Podcast24855.clearTrackInfoLookup(this.podcast);
    this.podcast.trackInfoTitle = this.item.title;

    if (result != null) {
      this.podcast.trackInfoArtist = result.artist;
      this.podcast.trackInfoAlbum = result.album;
      this.podcast.trackInfoYear = result.year;
    } else {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    }

    this.podcast.trackInfoShoutcast = "";

    this.podcast.trackInfoDescription = this.item.description;
    // The fields are set before prepareTrackInfoDialog and showDialog, so the dialog is built with
    // these values.
    Podcast24855.refreshTrackInfo(this.podcast);
    this.podcast.showingTrackInfo = true;
    Podcast24855.prepareTrackInfoDialog(this.podcast);
    this.podcast.showDialog(2);
  }
}
