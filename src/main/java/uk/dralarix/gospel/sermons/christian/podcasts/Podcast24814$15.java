/*
 * Download callback tied to one Podcast24814 and one AudioItem; it passes ready track info on with
 * that item and stores file names reported with two status codes.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24814$15 implements uk.dralarix.gospel.sermons.christian.podcasts.Downloader.DownloadListener2 {
  Podcast24814$15(Podcast24814 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfoReady(TrackInfo2 trackinfo2) {
	Podcast24814.access$2600(podcast, item, trackinfo2);
  }

  @Override
  public final void onDownloadStatus(java.lang.String filename, int id) {
    // remember the file for the status codes -3 and -1
    if ((id == -3) || (id == -1)) {
      // This overwrites any earlier value, so only the last matching file name is kept.
      podcast.errorFilename = filename;
    }
  }

  final AudioItem item;
  final Podcast24814 podcast;
}
