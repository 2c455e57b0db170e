/*
 * Receives download results for one audio item, kept with its Podcast39674 owner in final fields.
 * Failures may keep the page text in lastBadHtml, and track info goes to Podcast39674.access$2600.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39674$15 implements Downloader.DownloadListener2 {

  Podcast39674$15(final Podcast39674 podcast39674, final uk.dralarix.gospel.sermons.christian.podcasts.AudioItem audioItem) {
    super();
    this.outer = podcast39674;	
    this.item = audioItem;
  }
	
  final Podcast39674 outer;
  final AudioItem item;
  
  
  @Override
  public void onFailure(final String s, final int i) {
      // keep the page only for these two error codes
      if (i == -3 || i == -1)
        outer.lastBadHtml = s;
  }
  
  
  @Override
  public void onTrackInfo(final uk.dralarix.gospel.sermons.christian.podcasts.TrackInfo2 trackInfo2) {
    // Passes the captured owner and item along with the received info.
    Podcast39674.access$2600(outer, item, trackInfo2);
  }

}
