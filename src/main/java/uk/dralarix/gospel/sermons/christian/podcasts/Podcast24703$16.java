/*
 * Shows track details for one AudioItem: it removes dialog 3, clears the activity's track fields,
 * fills them from the result and the item, binds the views and opens dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24703$16
implements TrackInfoCallback
{
    final Podcast24703 this$0;
    final AudioItem item;

    Podcast24703$16(Podcast24703 podcast24703, AudioItem audioitem)
    {
        this.this$0 = podcast24703;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this$0.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year. The shoutcast
        // field is emptied either way, and the title and description come from the item.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.bindTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshTrackInfo();
        this.this$0.showDialog(2);
    }
}
