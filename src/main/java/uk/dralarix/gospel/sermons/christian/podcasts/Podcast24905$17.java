/*
 * Runnable that shows dialog 2 with only the item's title and description, clearing every other
 * track field; unlike the TrackInfoCallback it calls access$4500 before filling the fields.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24905$17
    implements Runnable
{

    final Podcast24905 podcast;
    final AudioItem item;

    Podcast24905$17(Podcast24905 podcast1, AudioItem audioitem)
    {
        podcast = podcast1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Podcast24905.access$4300(podcast);
        Podcast24905.access$4500(podcast);
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        Podcast24905.access$4000(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
