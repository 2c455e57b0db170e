/*
 * Passes a track-info download result to the Podcast24880 activity: on success it shows the info
 * for the stored item, on error codes -3 or -1 it keeps the string in lastBadHtml, and it ignores
 * all other codes.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24880$15
  implements TrackInfoDownloader.DownloadListener2
{

  Podcast24880$15(Podcast24880 podcast24880, AudioItem audiointem)
  {
    activity = podcast24880;
    item = audiointem;
  }

  @Override
  public final void onError(String s, int i)
  {
    if(i == -3 || i == -1)
      activity.lastBadHtml = s;
  }

  @Override
  public final void onSuccess(TrackInfo2 trackinfo2)
  {
    activity.showTrackInfo(item, trackinfo2);
  }

  final Podcast24880 activity;
  final AudioItem item;
}
