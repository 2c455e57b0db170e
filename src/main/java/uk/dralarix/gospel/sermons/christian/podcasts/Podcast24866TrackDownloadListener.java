/*
 * Listener for one AudioItem's track info download. Errors with codes -3 or -1 keep their content
 * in lastBadHtml, and other codes are ignored. A downloaded TrackInfo2 goes with the item to the
 * static helper Podcast24866.access$2600.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Listen for and process download messages from the downloader.
 */
final class Podcast24866TrackDownloadListener implements Downloader.DownloadListener2 {
  final Podcast24866 owner;
  final AudioItem item;
  
  Podcast24866TrackDownloadListener(final Podcast24866 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onError(final String content, final int errorCode) {
    if (errorCode == -3 || (errorCode == -1)) {
      owner.lastBadHtml = content;
    }
  }
  
  @Override
  public final void onTrackInfoDownloaded(final TrackInfo2 trackInfo) { Podcast24866.access$2600(owner, item, trackInfo); }
}
