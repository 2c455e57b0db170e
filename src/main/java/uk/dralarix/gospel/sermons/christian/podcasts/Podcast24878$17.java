/*
 * Opens the track-info dialog for the AudioItem in val$a with only its title and description,
 * after removing dialog 3, leaving artist, album, year and trackInfoShoutcast blank.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24878$17
    implements Runnable
{

    final Podcast24878 this$0;
    final AudioItem val$a;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Podcast24878.access$4300(this$0);
        Podcast24878.access$4500(this$0);
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Podcast24878.access$4000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Podcast24878$17(Podcast24878 Podcast24878, AudioItem audioitem)
    {
        this$0 = Podcast24878;
        val$a = audioitem;
    }
}
