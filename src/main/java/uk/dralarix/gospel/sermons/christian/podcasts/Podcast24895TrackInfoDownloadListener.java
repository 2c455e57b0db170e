/*
 * Relays a download's two events for a single audio item to the podcast. Both methods are named a
 * and differ only by their parameter types.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24895TrackInfoDownloadListener implements DownloadListener2 {
  final Podcast24895 podcast;
  final AudioItem item;

  Podcast24895TrackInfoDownloadListener(Podcast24895 podcast,AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }
    
  @Override
  public final void a(String content, int error) {
    // Only -3 and -1 record the content in lastBadHtml; other codes leave it unchanged.
    if (error == -3 || error == -1) podcast.lastBadHtml = content;
  }
    
  @Override
  public final void a(TrackInfo2 info2) {
    podcast.onTrackInfoReady(item, info2);
  }
    
}
