/*
 * Download listener bound to one Podcast39493 and AudioItem: a loaded track is passed with the
 * item to Podcast39493.access$2600, and error codes -3 or -1 store the error text in lastBad7Html.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39493$15
  implements Downloader.DownloadListener2
{
  final Podcast39493 outer;
  final AudioItem item;

  Podcast39493$15(Podcast39493 paramPodcast, AudioItem paramAudioItem)
  {
    this.outer = paramPodcast;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackError(String paramString, int paramInt)
  {
    // Other error codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.outer.lastBad7Html = paramString;
  }

  @Override
  public final void onTrackLoaded(TrackInfo2 paramTrackInfo2)
  {
    Podcast39493.access$2600(this.outer, this.item, paramTrackInfo2);
  }
}
