package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Receives the download progress and the track information for an AudioItem of the Podcast.
 */
final class Podcast24867$15 implements DownloadTask.DownloadListener2 {
  /**
   * Both fields are set once in the constructor and only read by the callbacks.
   */
  final Podcast24867 podcast;
  final AudioItem item;

  /**
   * Creates the listener.
   * @param podcast The podcast creating the listener.
   * @param item The AudioItem whose information is requested.
   */
  Podcast24867$15 (Podcast24867 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  } // Podcast24867$15

  /**
   * Indicates the progress of a download, or an error code; for the error codes -3 and -1 the url is remembered.
   */
  @Override
  public final void onProgressChanged (String url, int progress) {
    // Only progress values -3 and -1 record the url. All other values, including other negative
    // ones, are ignored.
    if ((-3 == progress) || (-1 == progress)) {
      podcast.lastBadHtml = url;
    }
  } // onProgressChanged

  @Override
  public final void onMetaDataRetrieved (TrackInfo2 track) {
    Podcast24867.access$2600(podcast, item, track);
  } // onMetaDataRetrieved
} // Podcast24867$15
