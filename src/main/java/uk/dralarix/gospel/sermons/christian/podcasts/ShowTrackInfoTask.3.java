package uk.dralarix.gospel.sermons.christian.podcasts;

final class ShowTrackInfoTask
    implements Runnable
{

    final Podcast24804 activity;
    final AudioItem item;

    ShowTrackInfoTask(Podcast24804 activity1, AudioItem audioItem)
    {
        activity = activity1;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Same steps as the track-info callback but with no metadata lookup. Only title and
        // description come from the item; the other fields are blanked.
        activity.removeDialog(3);
        Podcast24804.access$4300(activity);
        Podcast24804.access$4500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Podcast24804.access$4000(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
