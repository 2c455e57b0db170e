/*
 * Handles download events for one audio item on behalf of the podcast screen, recording a URL for
 * some status codes and passing received track details on with the item.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class TrackLoadHandler implements Downloader.DownloadListener2
{
  final Podcast24771 podcast;
  final AudioItem audioItem;

  TrackLoadHandler(final Podcast24771 podcast, final AudioItem audioItem)
  {
    this.podcast = podcast;
    this.audioItem = audioItem;
  }

  @Override
  public final void onStatus(final String url, final int statusCode)
  {
    // Only codes -3 and -1 store the URL in lastHtml, and every other status is ignored.
    if ((-3 == statusCode) || (-1 == statusCode))
    {
      podcast.lastHtml = url;
    }
  }

  @Override
  public final void onTrackInfoReceived(final TrackInfo2 trackInfo)
  {
    podcast.loadRemainingTrackDetails(audioItem, trackInfo);
  }
}
