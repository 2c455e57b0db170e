/*
 * Fills the owner's track-info fields from a lookup for one selected AudioItem, then replaces
 * dialog 3 with dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24861$16
   implements uk.dralarix.gospel.sermons.christian.podcasts.TrackInfoCallback
{
   final Podcast24861 this$0;
   final AudioItem val$selectedItem;

   Podcast24861$16(Podcast24861 podcast24861, AudioItem audioitem)
   {
      this$0 = podcast24861;
      val$selectedItem = audioitem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      this$0.removeDialog(3);
      Podcast24861.access$4300(this$0);
      this$0.trackInfoTitle = val$selectedItem.title;
      // A null result blanks artist, album and year so values from an earlier item are not shown,
      // while title and description always come from the selected item.
      if (trackInfo != null)
      {
         this$0.trackInfoArtist = trackInfo.artist;
         this$0.trackInfoAlbum = trackInfo.album;
         this$0.trackInfoYear = trackInfo.year;
      }
      else
      {
         this$0.trackInfoArtist = "";
         this$0.trackInfoAlbum = "";
         this$0.trackInfoYear = "";
      }
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$selectedItem.description;
      Podcast24861.access$4000(this$0);
      this$0.showingTrackInfo = true;
      Podcast24861.access$4500(this$0);
      this$0.showDialog(2);
   }
}
