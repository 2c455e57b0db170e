/*
 * Closes dialog 3, clears the lookup and shows dialog 2 for one item with only its title and
 * description, leaving artist, album, year and Shoutcast blank.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24855$17 implements Runnable
{
  final Podcast24855 podcast;
  final AudioItem item;

  Podcast24855$17(Podcast24855 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Podcast24855.clearTrackInfoLookup(this.podcast);
    // Unlike the lookup callback, this prepares the dialog before the fields are filled in.
    Podcast24855.prepareTrackInfoDialog(this.podcast);
    this.podcast.trackInfoTitle = this.item.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    Podcast24855.refreshTrackInfo(this.podcast);
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
