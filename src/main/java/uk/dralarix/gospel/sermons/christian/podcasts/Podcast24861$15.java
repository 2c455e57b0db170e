/*
 * Download listener for one selected AudioItem: on error codes -3 or -1 it records the filename in
 * lastBadHtml, and it passes any track info, together with that item, to access$2600.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24861$15
   implements uk.dralarix.gospel.sermons.christian.podcasts.Downloader.DownloadListener2
{
   final Podcast24861 this$0;
   final AudioItem val$selectedItem;

   Podcast24861$15(Podcast24861 podcast24861, AudioItem audioitem)
   {
      this$0 = podcast24861;
      val$selectedItem = audioitem;
   }

   @Override
   public final void onError(String filename, int errorCode)
   {
      if ((errorCode == -3) || (errorCode == -1))
         this$0.lastBadHtml = filename;
   }

   @Override
   public final void onTrackInfo(TrackInfo2 trackinfo)
   {
      Podcast24861.access$2600(this$0, val$selectedItem, trackinfo);
   }
}
