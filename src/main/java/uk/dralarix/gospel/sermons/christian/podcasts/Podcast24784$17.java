/*
 * Runnable that opens dialog 2 for one AudioItem without any looked-up details. It closes dialog
 * 3, takes the title and description from the item and empties artist, album, year and shoutcast.
 * Unlike the TrackInfo callback, it calls access$4500 before filling the fields and before setting
 * showingTrackInfo.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24784$17
    implements Runnable
{
	Podcast24784$17(Podcast24784 podcast24784, AudioItem audioitem)
    {
        podcast = podcast24784;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Podcast24784.access$4300(podcast);
        Podcast24784.access$4500(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast24784.access$4000(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final Podcast24784 podcast;
    final AudioItem item;
}
