/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * leaving the other track-info fields as empty strings.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24942$17
    implements Runnable
{

    final Podcast24942 podcast;
    final AudioItem item;

    Podcast24942$17(Podcast24942 outer, AudioItem audioitem)
    {
        podcast = outer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Podcast24942.resetTrackInfo(podcast);
        // Unlike the callback that receives track info, this prepares the dialog before the fields
        // are set.
        Podcast24942.prepareTrackInfoDialog(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast24942.refreshTrackInfoViews(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
