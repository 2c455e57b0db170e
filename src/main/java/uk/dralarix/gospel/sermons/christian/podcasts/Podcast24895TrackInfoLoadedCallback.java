/*
 * Fills the podcast's track fields when a TrackInfo lookup returns, then shows dialog 2. Title and
 * description always come from the item. Artist, album and year come from the lookup when it is
 * not null, and shoutcast is cleared.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24895TrackInfoLoadedCallback implements TrackInfoCallback {
  final Podcast24895 podcast;
  final AudioItem item;

  Podcast24895TrackInfoLoadedCallback(Podcast24895 podcast, AudioItem it) {
    this.podcast = podcast;
    item = it;
  }

  @Override
  public final void a(TrackInfo trackInfo) {
    podcast.removeDialog(3);
    podcast.hideLoadingDialog();
    podcast.trackTitle = item.title;
    // For a null result the three fields are set to empty strings rather than left as they were.
    // For example, item T with a null trackInfo yields title T and blank artist, album and year.
    if (trackInfo != null) {
      podcast.trackArtist = trackInfo.artist;
      podcast.trackAlbum = trackInfo.album;
      podcast.trackYear = trackInfo.year;
    } else {
      podcast.trackArtist = "";
      podcast.trackAlbum = "";
      podcast.trackYear = "";
    }
    podcast.trackShoutcast = "";
    podcast.trackDescription = item.description;
    podcast.refreshTrackInfoViews();
    podcast.showingTrackInfo = true;
    podcast.prepareTrackInfoDialog();
    podcast.showDialog(2);
  }
}
