/*
 * Fills the podcast's track-info fields from the AudioItem and the fetched TrackInfo, sets
 * showingTrackInfo, removes dialog 3 and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39495$16 implements TrackInfoCallback {
  Podcast39495$16(Podcast39495 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    podcast.removeDialog(3);
    Podcast39495.access$4300(podcast);
    podcast.infoTitle = item.title;
    // A null TrackInfo blanks artist, album and year, so values from an earlier track are not
    // shown.
    if (trackInfo != null) {
      podcast.infoArtist = trackInfo.artist;
      podcast.infoAlbum = trackInfo.album;
      podcast.infoYear = trackInfo.year;
    } else {
      podcast.infoArtist = "";
      podcast.infoAlbum = "";
      podcast.infoYear = "";
    }
    // The shoutcast field is always cleared, since neither source supplies it.
    podcast.infoShoutcast = "";
    podcast.infoDescription = item.description;
    Podcast39495.access$4000(podcast);
    podcast.showingTrackInfo = true;
    Podcast39495.access$4500(podcast);
    podcast.showDialog(2);
  }
  
  private final Podcast39495 podcast;
  private final AudioItem item;
}
