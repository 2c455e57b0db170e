/*
 * Runnable that shows track info built only from the item's title and description, with every
 * other track field set to an empty string, after removing dialog 3.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24932$17
    implements Runnable
{

    Podcast24932$17(Podcast24932 podcast, AudioItem audioitem)
    {
        this.podcast = podcast;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.dismissLoading();
        podcast.prepareTrackInfo();
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        podcast.refreshTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final Podcast24932 podcast;
    final AudioItem item;
}
