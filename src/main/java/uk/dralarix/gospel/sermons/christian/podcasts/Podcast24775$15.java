/*
 * Listener for one AudioItem's track-info download: error codes -3 and -1 store the error text in
 * the podcast's lastBadHtml, other codes are ignored, and success passes the podcast, item and
 * result to Podcast24775.access$2600.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24775$15 implements TrackInfoDownloader.DownloadListener2
{

    final Podcast24775 podcast;

    final AudioItem item;

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            podcast.lastBadHtml = s;
        }
    }

    @Override
    public final void onSuccess(TrackInfo2 trackinfo2)
    {
        Podcast24775.access$2600(podcast, item, trackinfo2);
    }

    Podcast24775$15(Podcast24775 podcast1, AudioItem audioitem)
    {
        podcast = podcast1;
        item = audioitem;
    }
}
