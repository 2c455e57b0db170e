package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Shows the track information of an AudioItem without the retrieved details.
 */
final class Podcast24867$17 implements Runnable {
  final Podcast24867 podcast;
  final AudioItem item;

  /**
   * Creates a new Runnable for the specified AudioItem.
   */
  Podcast24867$17 (Podcast24867 podcast, AudioItem item) {
    super();
    this.podcast = podcast;
    this.item = item;
  } // Podcast24867$17

  @Override
  public final void run () {
    // This matches Podcast24867$16 with a null TrackInfo, except that access$4500 runs here before
    // the fields are set rather than after.
    podcast.removeDialog(3);
    Podcast24867.access$4300(podcast);
    Podcast24867.access$4500(podcast);
    podcast.trackTitle = item.title;
    // Empty strings replace any values left from a previously shown track.
    podcast.trackArtist = "";
    podcast.trackAlbum = "";
    podcast.trackYear = "";
    podcast.trackShoutcast = "";
    podcast.trackDescription = item.description;
    Podcast24867.access$4000(podcast);
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
  } // run
} // Podcast24867$17
