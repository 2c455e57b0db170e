/*
 * Listener for one Podcast24905 and one AudioItem: stores the string from certain status errors in
 * podcast.lastBadHtml and passes a loaded TrackInfo2 with the item to Podcast24905.access$2600.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24905$15
    implements TrackInfoDownloader.DownloadListener2
{
    final Podcast24905 podcast;
    final AudioItem item;

    Podcast24905$15(Podcast24905 podcast1, AudioItem audioitem)
    {
        podcast = podcast1;
        item = audioitem;
    }

    @Override
    public final void onStatusError(String s, int i)
    {
        // Only codes -3 and -1 store the string; other codes are ignored.
        if (i == -3 || i == -1)
            podcast.lastBadHtml = s;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 trackinfo2)
    {
        Podcast24905.access$2600(podcast, item, trackinfo2);
    }
}
