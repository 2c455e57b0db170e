/*
 * Gives the same result as a null track-info callback, but runs as a Runnable: it removes dialog
 * 3, empties artist, album, year and shoutcast, takes the title and description from the item, and
 * shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24773$17 implements Runnable {
   final Podcast24773 this$0;
   final AudioItem val$item;

   Podcast24773$17(Podcast24773 podcast, AudioItem item) {
      this.this$0 = podcast;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Podcast24773.access$4300(this.this$0);
      // Here access$4500 runs before the fields are set, while Podcast24773$16 calls it after
      // them.
      Podcast24773.access$4500(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Podcast24773.access$4000(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
