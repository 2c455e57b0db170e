/*
 * Runnable that shows the track dialog for one AudioItem without looked-up details: it removes
 * dialog 3, takes only title and description from the item, sets artist, album, year and shoutcast
 * to empty strings, and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24775$17 implements Runnable
{

    final Podcast24775 podcast;

    final AudioItem item;

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Podcast24775.access$4300(podcast);
        Podcast24775.access$4500(podcast);
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        Podcast24775.access$4000(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    Podcast24775$17(Podcast24775 podcast1, AudioItem audioitem)
    {
        podcast = podcast1;
        item = audioitem;
    }
}
