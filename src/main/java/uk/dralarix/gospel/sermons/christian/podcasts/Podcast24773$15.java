/*
 * A download listener bound to one Podcast24773 and one AudioItem. On error codes -3 or -1 it
 * keeps the returned html in lastBadHtml and ignores other codes; a finished download goes, with
 * the item, to Podcast24773.access$2600.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24773$15 implements Downloader.DownloadListener2 {
   final Podcast24773 this$0;
   final AudioItem val$item;

   Podcast24773$15(Podcast24773 podcast, AudioItem item) {
      this.this$0 = podcast;
      this.val$item = item;
   }

   @Override
   public final void onError(String html, int errorCode) {
      if(errorCode == -3 || errorCode == -1) {
         this.this$0.lastBadHtml = html;
      }
   }

   @Override
   public final void onDownloaded(DownloadResult result) {
      Podcast24773.access$2600(this.this$0, this.val$item, result);
   }
}
