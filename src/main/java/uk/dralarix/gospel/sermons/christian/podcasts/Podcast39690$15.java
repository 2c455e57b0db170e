/*
 * Download listener for one audio item: it keeps the response text for the podcast screen when the
 * count is -3 or -1, and opens the track info dialog once the info arrives.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39690$15 implements Downloader.DownloadListener2
{
    final Podcast39690 podcast;
    final AudioItem item;
    
    Podcast39690$15(Podcast39690 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResponse(String html, int count)
    {
        // Other counts leave lastBadHtml unchanged.
        if (count == -3 || count == -1)
        {
            podcast.lastBadHtml = html;
        }
    }

    @Override
    public final void onTrackInfoDownloaded(TrackInfo2 trackInfo)
    {
        podcast.showTrackInfoDialog(item, trackInfo);
    }
}
