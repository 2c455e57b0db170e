/*
 * Download listener tied to a Podcast39689 and one AudioItem: HTML reported with status -3 or -1
 * is kept in lastBadHtml, and downloaded track info goes, with the item, to access$2600.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39689$15
  implements Downloader.DownloadListener2
{
  final Podcast39689 this$0;
  final AudioItem val$item;

  Podcast39689$15(Podcast39689 podcast, AudioItem item)
  {
    this$0 = podcast;
    val$item = item;
  }

  @Override
  public final void onDownloadStatus(String html, int status)
  {
    if ((status == -3) || (status == -1))
      this$0.lastBadHtml = html;
  }

  @Override
  public final void onTrackInfoDownloaded(TrackInfo2 trackInfo)
  {
    Podcast39689.access$2600(this$0, val$item, trackInfo);
  }
}
