/*
 * Download listener tied to one AudioItem: it stores selected download error messages on the outer
 * Podcast24818 and hands loaded track info to that object's dialog code.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24818$15
  implements Downloader.DownloadListener2
{
  final Podcast24818 outer;
  final AudioItem item;

  Podcast24818$15(Podcast24818 podcast, AudioItem audioItem)
  {
    this.outer = podcast;
    this.item = audioItem;
  }

  @Override
  public final void onDownloadError(String message, int code)
  {
    // Only codes -3 and -1 are recorded; any other code is ignored and leaves the previous
    // lastDownloadError in place.
    if ((code == -3) || (code == -1))
      this.outer.lastDownloadError = message;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo2 trackInfo)
  {
    Podcast24818.showTrackInfoDialog(this.outer, this.item, trackInfo);
  }
}
