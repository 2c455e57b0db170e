/*
 * Fallback that closes dialog 3 and shows dialog 2 with only the selected item's title and
 * description, blanking artist, album, year and shoutcast. Unlike the callback path, it calls
 * access$4500 before setting the fields.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24861$17
   implements Runnable
{
   final Podcast24861 this$0;
   final AudioItem val$selectedItem;

   Podcast24861$17(Podcast24861 podcast24861, AudioItem audioitem)
   {
      this$0 = podcast24861;
      val$selectedItem = audioitem;
   }

   @Override
   public final void run()
   {
      this$0.removeDialog(3);
      Podcast24861.access$4300(this$0);
      Podcast24861.access$4500(this$0);
      this$0.trackInfoTitle = val$selectedItem.title;
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$selectedItem.description;
      Podcast24861.access$4000(this$0);
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
   }
}
