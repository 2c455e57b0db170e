/*
 * Runnable that fills the Podcast24770 track fields from an AudioItem alone, clearing artist,
 * album, year and shoutcast, and then calls showDialog(2). It follows Podcast24770$16 with null
 * info, except that access$4500 runs before the fields are set instead of after.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24770$17
implements Runnable
{
    final Podcast24770 this$0;
    final AudioItem val$audiofile;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Podcast24770.access$4300(this$0);
        Podcast24770.access$4500(this$0);
        this$0.trackTitle = val$audiofile.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$audiofile.description;
        Podcast24770.access$4000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Podcast24770$17(Podcast24770 podcast24770, AudioItem audioitem)
    {
        this$0 = podcast24770;
        val$audiofile = audioitem;
    }
}
