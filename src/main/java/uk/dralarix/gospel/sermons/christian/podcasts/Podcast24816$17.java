/*
 * Shows the track-info dialog for one audio item with only its title and description, blanking
 * artist, album, year and shoutcast after closing dialog 3.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24816$17 implements Runnable {
  final Podcast24816 this$0;
  final AudioItem val$audioItem;

  Podcast24816$17(Podcast24816 podcast24816, AudioItem audioItem) {
    this.this$0 = podcast24816;
    this.val$audioItem = audioItem;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Podcast24816.clearTrackInfoState(this.this$0);
    // Unlike the callback in Podcast24816$16, the pending request is dropped before the fields are
    // filled.
    Podcast24816.hideTrackInfoRequest(this.this$0);
    this.this$0.trackInfoTitle = this.val$audioItem.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$audioItem.description;
    Podcast24816.refreshTrackInfo(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
