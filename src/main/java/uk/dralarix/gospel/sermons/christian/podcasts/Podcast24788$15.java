/*
 * Passes download callbacks for one item to the podcast: status -3 or -1 stores the message in
 * downloadError, and a result is passed on with the item to access$2600.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24788$15
  implements Downloader.DownloadListener2
{
  final Podcast24788 podcast;
  final AudioItem item;

  @Override
  public final void onStatus(String message, int status)
  {
    if ((status == -3) || (status == -1))
      this.podcast.downloadError = message;
  }

  @Override
  public final void onResult(TrackInfo2 trackInfo)
  {
    Podcast24788.access$2600(this.podcast, this.item, trackInfo);
  }

  Podcast24788$15(Podcast24788 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
}
