package uk.dralarix.gospel.sermons.christian.podcasts;

final class TrackInfoCallbackImpl implements uk.dralarix.gospel.sermons.christian.podcasts.TrackInfoCallback
{

    final Podcast24804 activity;
    final AudioItem item;

    TrackInfoCallbackImpl(Podcast24804 activity1, AudioItem audioItem)
    {
        activity = activity1;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        Podcast24804.access$4300(activity);
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier track are never
        // shown.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Podcast24804.access$4000(activity);
        activity.showingTrackInfo = true;
        Podcast24804.access$4500(activity);
        activity.showDialog(2);
    }
}
