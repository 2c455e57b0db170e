/*
 * Shows track info made only from an audio item. run removes dialog 3, hides the loading dialog
 * and prepares the track-info dialog. It then fills the fields and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24895ShowTrackInfoRunnable implements Runnable {
  final Podcast24895 podcast;
  final AudioItem item;

  Podcast24895ShowTrackInfoRunnable(Podcast24895 podcast, AudioItem it) {
    this.podcast = podcast;
    item = it;
  }

  @Override
  public final void run() {
    podcast.removeDialog(3);
    podcast.hideLoadingDialog();
    podcast.prepareTrackInfoDialog();
    podcast.trackTitle = item.title;
    // Only the title and description are known here. For example, an item titled T ends with
    // trackTitle T and these four fields empty.
    podcast.trackArtist = "";
    podcast.trackAlbum = "";
    podcast.trackYear = "";
    podcast.trackShoutcast = "";
    podcast.trackDescription = item.description;
    podcast.refreshTrackInfoViews();
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
  }
}
