/*
 * Listener tied to one AudioItem. It passes that item and the downloaded TrackInfo2 on to
 * Podcast24784.access$2600. On failure it stores the given text in the podcast's lastBadHtml only
 * for codes -3 and -1 and ignores any other code.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24784$15
    implements TrackInfoDownloader.DownloadListener2
{
	Podcast24784$15(Podcast24784 podcast24784, AudioItem audioitem)
    {
        podcast = podcast24784;
        item = audioitem;
    }

    @Override
    public final void onFailure(String s, int i)
    {
        if(i == -3 || i == -1)
            podcast.lastBadHtml = s;
    }

    @Override
    public final void onTrackInfoDownloaded(TrackInfo2 trackinfo2)
    {
        Podcast24784.access$2600(podcast, item, trackinfo2);
    }

    final Podcast24784 podcast;
    final AudioItem item;
}
