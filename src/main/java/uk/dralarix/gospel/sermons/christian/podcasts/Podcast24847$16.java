/*
 * Callback that fills the activity's track-info fields from a TrackInfo lookup for the captured
 * AudioItem, then removes dialog 3 and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24847$16
	implements TrackInfoCallback
{

    final Podcast24847 this$0;
    final AudioItem val$item;

    Podcast24847$16(Podcast24847 podcast24847, AudioItem audioitem)
    {
        this$0 = podcast24847;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Podcast24847.access$4300(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null result still opens the dialog: title and description come from the item, and
        // artist, album and year are blanked so values from an earlier item do not show.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Podcast24847.access$4000(this$0);
        this$0.showingTrackInfo = true;
        Podcast24847.access$4500(this$0);
        this$0.showDialog(2);
    }
}
