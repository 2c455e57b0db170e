/*
 * Listens for a track-info download made for one Podcast24781 item. A completed download is passed
 * with the item to Podcast24781.access$2600. An error with response code -3 or -1 stores the
 * response body in the podcast's lastBadHtml; other error codes are ignored.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24781$15 implements TrackInfoDownloader.DownloadListener2
{
  final Podcast24781 podcast;
  final AudioItem item;

  Podcast24781$15(Podcast24781 paramPodcast24781, AudioItem paramAudioItem)
  {
    podcast = paramPodcast24781;
    item = paramAudioItem;
  }

  @Override
  public final void onDownloadError(String bodyString, int responseCode)
  {
	if((responseCode == -3) || (responseCode == -1))
	{
		podcast.lastBadHtml = bodyString;
	}
  }

  @Override
  public final void onDownloadComplete(TrackInfo2 trackInfo)
  {
    Podcast24781.access$2600(podcast, item, trackInfo);
  }
}
