package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Passes download callbacks for one item back to the podcast screen.
 */
final class TrackInfoListener implements Downloader.DownloadListener2
{
    final Podcast24838 podcast;
    final AudioItem item;

    TrackInfoListener(Podcast24838 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStatus(String url, int seconds)
    {
        // Only these two codes record the url in lastBadHtml. All other values are ignored.
        if (seconds == -3 || seconds == -1)
            podcast.lastBadHtml = url;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        podcast.showTrackInfo(item, trackInfo);
    }
}
