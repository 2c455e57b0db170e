/*
 * Listener for one owner and AudioItem: it keeps error response text on the owner and passes any
 * track info to the owner's trackInfoNotFound along with the item.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24894$15 implements DownloadHelper.DownloadListener2
{
  private final Podcast24894          owner;
  private final AudioItem item;

  Podcast24894$15(Podcast24894 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Only response codes -3 and -1 store the html in owner.lastBadHtml; any other code leaves the
   * earlier stored text unchanged.
   */
  @Override
  public final void onResponse(String html, int responseCode)
  {
    // Remember the text for these error codes
    if ((responseCode == -3) || (responseCode == -1))
      owner.lastBadHtml = html;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 metadataTracker2)
  {
    owner.trackInfoNotFound(item, metadataTracker2);
  }
}
