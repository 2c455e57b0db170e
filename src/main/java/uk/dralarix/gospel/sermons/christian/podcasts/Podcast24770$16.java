/*
 * When track info arrives for an AudioItem, this callback calls removeDialog(3) on its
 * Podcast24770, fills the track fields from the item and the info, sets showingTrackInfo, and then
 * calls showDialog(2).
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24770$16
implements TrackInfoCallback
{
    final Podcast24770 this$0;
    final AudioItem val$audiofile;

    // -----------------------------------------------
    //           TrackInfoCallback implementation
    // -----------------------------------------------

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Podcast24770.access$4300(this$0);
        this$0.trackTitle = val$audiofile.title;
        // A null info sets artist, album and year to empty strings, so these fields never keep the
        // previous track's values.
        if(trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        // Shoutcast is always cleared. Title and description always come from the audio item,
        // never from the info.
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$audiofile.description;
        Podcast24770.access$4000(this$0);
        this$0.showingTrackInfo = true;
        Podcast24770.access$4500(this$0);
        this$0.showDialog(2);
    }

    Podcast24770$16(Podcast24770 podcast24770, AudioItem audioitem)
    {
        this$0 = podcast24770;
        val$audiofile = audioitem;
    }
}
