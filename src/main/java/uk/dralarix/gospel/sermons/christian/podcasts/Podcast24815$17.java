/*
 * Runnable that removes dialog 3 and shows dialog 2 using only the item's title and description.
 * Artist, album, year and shoutcast are blanked before showingTrackInfo is set.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24815$17 implements Runnable
{
    final AudioItem item;
    final Podcast24815 activity;

    Podcast24815$17(Podcast24815 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Podcast24815.access$4300(activity);
        Podcast24815.access$4500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Podcast24815.access$4000(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
