/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3 and blanking
 * artist, album, year and shoutcast; unlike the TrackInfo callback, it calls access$4500 before
 * setting the fields.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39495$17 implements Runnable {
  Podcast39495$17(Podcast39495 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void run() {
    podcast.removeDialog(3);
    Podcast39495.access$4300(podcast);
    Podcast39495.access$4500(podcast);
    podcast.infoTitle = item.title;
    podcast.infoArtist = "";
    podcast.infoAlbum = "";
    podcast.infoYear = "";
    podcast.infoShoutcast = "";
    podcast.infoDescription = item.description;
    Podcast39495.access$4000(podcast);
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
  }
  
  private final Podcast39495 podcast;
  private final AudioItem item;
}
