/*
 * Runnable that opens the track-info dialog for the captured AudioItem with only its title and
 * description, blanking artist, album, year and shoutcast; unlike the callback path, access$4500
 * runs before the fields are set.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

	final class Podcast24847$17
		implements Runnable
	{

    final Podcast24847 this$0;
    final AudioItem val$item;

    Podcast24847$17(Podcast24847 podcast24847, AudioItem audioitem)
    {
        this$0 = podcast24847;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Podcast24847.access$4300(this$0);
        Podcast24847.access$4500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Podcast24847.access$4000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

}
