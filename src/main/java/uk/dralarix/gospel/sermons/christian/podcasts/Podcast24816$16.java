/*
 * Fills the track-info fields of Podcast24816 for one audio item from a TrackInfo result, then
 * refreshes them and replaces dialog 3 with dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24816$16 implements TrackInfoCallback {
  final Podcast24816 this$0;
  final AudioItem val$audioItem;

  Podcast24816$16(Podcast24816 podcast24816, AudioItem audioItem) {
    this.this$0 = podcast24816;
    this.val$audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    this.this$0.removeDialog(3);
    Podcast24816.clearTrackInfoState(this.this$0);
    this.this$0.trackInfoTitle = this.val$audioItem.title;
    // A null result still opens the dialog, with artist, album and year blanked so no values from
    // an earlier track remain.
    if (trackInfo != null) {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$audioItem.description;
    Podcast24816.refreshTrackInfo(this.this$0);
    this.this$0.showingTrackInfo = true;
    Podcast24816.hideTrackInfoRequest(this.this$0);
    this.this$0.showDialog(2);
  }
}
