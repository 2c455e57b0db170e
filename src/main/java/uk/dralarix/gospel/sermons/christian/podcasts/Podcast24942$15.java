/*
 * Download listener that passes fetched track info for the captured item to
 * Podcast24942.startTrackInfoLoad, and keeps the error text as lastBadHtml only for codes -3 and
 * -1.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24942$15
    implements TrackInfoDownloader.DownloadListener2
{

    final Podcast24942 podcast;
    final AudioItem item;

    Podcast24942$15(Podcast24942 outer, AudioItem audioitem)
    {
        podcast = outer;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            podcast.lastBadHtml = s;
    }

    @Override
    public final void onSuccess(TrackInfo2 trackinfo2)
    {
        Podcast24942.startTrackInfoLoad(podcast, item, trackinfo2);
    }
}
