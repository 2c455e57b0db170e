/*
 * Listens for a track-info download for one audio item, keeping the page text for statuses -3 and
 * -1 and handing parsed info to showTrackInfo.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24816$15 implements TrackInfoDownloader.DownloadListener2 {
  final Podcast24816 this$0;
  final AudioItem val$audioItem;

  Podcast24816$15(Podcast24816 podcast24816, AudioItem audioItem) {
    this.this$0 = podcast24816;
    this.val$audioItem = audioItem;
  }

  @Override
  public final void onStatus(final String html, final int status) {
    if (status == -3 || status == -1) {
      // Other status values leave lastBadHtml unchanged.
      this.this$0.lastBadHtml = html;
    }
  }

  @Override
  public final void onTrackInfo(final TrackInfo2 trackInfo) {
    Podcast24816.showTrackInfo(this.this$0, this.val$audioItem, trackInfo);
  }
}
