/*
 * Shows the track-info dialog for the AudioItem in val$a once a TrackInfo result arrives: it
 * removes dialog 3, fills the owner's trackInfo fields, sets showingTrackInfo and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24878$16
    implements TrackInfoCallback
{

    final Podcast24878 this$0;
    final AudioItem val$a;

    Podcast24878$16(Podcast24878 Podcast24878, AudioItem audioitem)
    {
        this$0 = Podcast24878;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Podcast24878.access$4300(this$0);
        this$0.trackInfoTitle = val$a.title;
        // A null result still opens the dialog, with artist, album and year blank; title and
        // description come from the AudioItem either way.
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
        this$0.trackInfoDescription = val$a.description;
        Podcast24878.access$4000(this$0);
        this$0.showingTrackInfo = true;
        Podcast24878.access$4500(this$0);
        this$0.showDialog(2);
    }
}
