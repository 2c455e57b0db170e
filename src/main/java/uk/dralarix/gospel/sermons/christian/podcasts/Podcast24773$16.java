/*
 * Runs when track info arrives for one AudioItem. It removes dialog 3, fills the Podcast24773
 * track-info fields, taking the title and description from the item, sets showingTrackInfo and
 * shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24773$16 implements TrackInfoCallback {
   final Podcast24773 this$0;
   final AudioItem val$item;

   Podcast24773$16(Podcast24773 podcast, AudioItem item) {
      this.this$0 = podcast;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      Podcast24773.access$4300(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null result leaves artist, album and year as empty strings instead of stale values from
      // an earlier track.
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      // access$4000 runs after every field is set, and access$4500 runs after showingTrackInfo is
      // true.
      Podcast24773.access$4000(this.this$0);
      this.this$0.showingTrackInfo = true;
      Podcast24773.access$4500(this.this$0);
      this.this$0.showDialog(2);
   }
}
