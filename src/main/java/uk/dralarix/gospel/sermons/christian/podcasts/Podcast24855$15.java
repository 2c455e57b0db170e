/*
 * Receives a track-info download for one audio item on behalf of Podcast24855: it keeps the raw
 * HTML only for response codes -3 and -1 and hands the parsed result to
 * Podcast24855.onTrackInfoReceived.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24855$15 implements TrackInfoDownloader.DownloadListener2
{
  final Podcast24855 podcast;
  final AudioItem item;

  Podcast24855$15(Podcast24855 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onResponse(String html, int responseCode)
  {
    if ((responseCode == -3) || (responseCode == -1))
      this.podcast.trackInfoHtml = html;
  }

  @Override
  public final void onResult(TrackInfo2 result)
  {
    Podcast24855.onTrackInfoReceived(this.podcast, this.item, result);
  }
}
