/*
 * Passes downloaded track info for the item to podcast.showTrackInfo. On an error with code -3 or
 * -1 it keeps the returned HTML in podcast.lastBadHtml; other error codes are ignored.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class TrackInfoDownloadListener implements Downloader.DownloadListener2
{
  final Podcast24700 podcast;
  final AudioItem item;

  TrackInfoDownloadListener(Podcast24700 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfoDownloaded(TrackInfo2 trackInfo)
  {
    podcast.showTrackInfo(item, trackInfo);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    if ((errorCode == -3) ||
      (errorCode == -1))
    {
      podcast.lastBadHtml = html;
    }
  }
}
