package uk.dralarix.gospel.sermons.christian.podcasts;

final class TrackInfoListener implements uk.dralarix.gospel.sermons.christian.podcasts.Downloader.DownloadListener2
{

    final Podcast24804 activity;
    final AudioItem item;

    TrackInfoListener(Podcast24804 activity1, AudioItem audioItem)
    {
        activity = activity1;
        item = audioItem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the message in downloadError; all other codes are ignored.
        if(i == -3 || i == -1)
            activity.downloadError = s;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 trackInfo2)
    {
        Podcast24804.access$2600(activity, item, trackInfo2);
    }
}
