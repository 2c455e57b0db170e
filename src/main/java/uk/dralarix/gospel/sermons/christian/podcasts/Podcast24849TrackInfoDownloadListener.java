/*
 * Download listener for one item. An error callback may keep its url as lastBadHtml, and a
 * completed download hands the item and TrackInfo2 to podcast.showTrackInfo.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24849TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener2
{
    final Podcast24849 podcast;
    final AudioItem item;

    Podcast24849TrackInfoDownloadListener(final Podcast24849 podcast, final AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onError(final String url, final int errorCode)
    {
        // Only codes -3 and -1 record the URL as lastBadHtml; other errors are ignored.
        if(errorCode == -3 || errorCode == -1)
        {
            podcast.lastBadHtml = url;
        }
    }

    @Override
    public final void onComplete(final TrackInfo2 trackInfo2)
    {
        // The item passed is the one given at construction.
        podcast.showTrackInfo(item, trackInfo2);
    }
}
