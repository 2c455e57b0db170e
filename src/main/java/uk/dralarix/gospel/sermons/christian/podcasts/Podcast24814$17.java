/*
 * Shows dialog 2 for an AudioItem without any track info: artist, album, year and comment are
 * blanked, and only the item's title and description are filled in.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24814$17 implements java.lang.Runnable {
  Podcast24814$17(Podcast24814 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run() {
    podcast.removeDialog(3);
    Podcast24814.access$4300(podcast);
    Podcast24814.access$4500(podcast);
    podcast.infoTitle = item.title;
  	podcast.infoArtist = "";
  	podcast.infoAlbum = "";
  	podcast.infoYear = "";
  	podcast.infoComment = "";
    podcast.infoDescription = item.description;
    Podcast24814.access$4000(podcast);
    podcast.infoDialogShown = true;
    podcast.showDialog(2);
  }

  final AudioItem item;
  final Podcast24814 podcast;
}
