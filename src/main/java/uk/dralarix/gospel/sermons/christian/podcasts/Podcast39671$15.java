/*
 * Download listener for one audio item of a Podcast39671: status codes -3 and -1 store their
 * message in the podcast's downloadError, and a finished download is handed with the item to
 * Podcast39671.access$2600.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39671$15
  implements Downloader.DownloadListener2
{
  final Podcast39671 podcast;
  final AudioItem item;

  Podcast39671$15(Podcast39671 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onStatus(String message, int code)
  {
    if ((code == -3) || (code == -1))
    {
      this.podcast.downloadError = message;
    } 
  }

  @Override
  public final void onComplete(TrackInfo2 result)
  {
    Podcast39671.access$2600(this.podcast, this.item, result);
  }
}
