package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Shows the track information of an AudioItem once it has been retrieved.
 */
final class Podcast24867$16 implements TrackInfoCallback {
  final Podcast24867 podcast;
  final AudioItem item;

  /**
   * Creates a new callback for the specified AudioItem.
   */
  Podcast24867$16 (Podcast24867 podcast, AudioItem item) {
    super();
    this.podcast = podcast;
    this.item = item;
  } // Podcast24867$16

  @Override
  public final void onTrackInfoFound (TrackInfo trackInfo) {
    podcast.removeDialog(3);
    Podcast24867.access$4300(podcast);
    podcast.trackTitle = item.title;
    // A null trackInfo clears artist, album and year to "" so values from a previously shown track
    // do not remain.
    if (null != trackInfo) {
      podcast.trackArtist = trackInfo.artist;
      podcast.trackAlbum = trackInfo.album;
      podcast.trackYear = trackInfo.year;
    } else {
      podcast.trackArtist = "";
      podcast.trackAlbum = "";
      podcast.trackYear = "";
    }
    // The shoutcast field is always cleared, whatever trackInfo holds.
    podcast.trackShoutcast = "";
    podcast.trackDescription = item.description;
    Podcast24867.access$4000(podcast);
    podcast.showingTrackInfo = true;
    Podcast24867.access$4500(podcast);
    podcast.showDialog(2);
  } // onTrackInfoFound
} // Podcast24867$16
