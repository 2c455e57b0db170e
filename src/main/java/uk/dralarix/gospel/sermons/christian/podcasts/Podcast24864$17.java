/*
 * Fills the same track-info fields as the tag listener from the audio item alone, with artist,
 * album, year and shoutcast left empty, after removing dialog 3; it then sets showingTrackInfo and
 * shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24864$17
    implements Runnable
{

    final AudioItem val$a;
    final Podcast24864 this$0;

    Podcast24864$17(Podcast24864 podcast24864, AudioItem audioitem)
    {
        this$0 = podcast24864;
        val$a = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Podcast24864.access$4300(this$0);
        Podcast24864.access$4500(this$0);
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Podcast24864.access$4000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
