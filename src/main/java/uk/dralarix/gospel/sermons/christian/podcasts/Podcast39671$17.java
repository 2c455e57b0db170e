/*
 * Opens the info dialog for an item without track info: after removing dialog 3 it sets only name
 * and location, leaves title, artist, album and comment empty, then shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39671$17
  implements Runnable
{
  final Podcast39671 podcast;
  final AudioItem item;

  Podcast39671$17(Podcast39671 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Podcast39671.access$4300(this.podcast);
    // Unlike the Podcast39671$16 callback, access$4500 runs here before the info fields are set.
    Podcast39671.access$4500(this.podcast);
    this.podcast.infoName = this.item.name;
    this.podcast.infoTitle = "";
    this.podcast.infoArtist = "";
    this.podcast.infoAlbum = "";
    this.podcast.infoComment = "";
    this.podcast.infoLocation = this.item.location;
    Podcast39671.access$4000(this.podcast);
    this.podcast.showingInfo = true;
    this.podcast.showDialog(2);
  }
}
