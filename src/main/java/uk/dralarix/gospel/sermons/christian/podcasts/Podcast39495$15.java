/*
 * Download listener bound to one Podcast39495 and one AudioItem: on success it hands the item and
 * downloaded TrackInfo2 back to the podcast, and on response codes -3 or -1 it stores the returned
 * HTML in podcast.lastBadHtml; other codes are ignored.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39495$15 implements Downloader.DownloadListener2 {
  Podcast39495$15(Podcast39495 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void onError(String badHtml, int responseCode) {
    switch(responseCode) {
    case -3:
    case -1:
      podcast.lastBadHtml = badHtml;
      break;
    }
  }
  
  @Override
  public final void onDownloaded(TrackInfo2 trackInfo) {
    Podcast39495.access$2600(podcast, item, trackInfo);
  }
  
  private final Podcast39495 podcast;
  private final AudioItem item;
}
