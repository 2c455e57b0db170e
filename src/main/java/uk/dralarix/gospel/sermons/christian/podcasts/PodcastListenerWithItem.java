/*
 * Receives track-info download results for one audio item and hands them to the owning podcast
 * screen. A finished download is shown together with that item through showTrackInfo, and certain
 * errors are kept in the screen's lastBadHtml field.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class PodcastListenerWithItem
        implements TrackInfoDownloader.DownloadListener2
{
    final Podcast24821 podcast;

    final AudioItem audioItem;

    PodcastListenerWithItem(final Podcast24821 podcast,
                            final AudioItem audioItem)
    {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void onDownloadError(final String error,
                                      final int sequence)
    {
        // Only sequences -3 and -1 store the error text; other error sequences are ignored and
        // nothing is shown.
        if ((sequence == -3) ||
            (sequence == -1))
        {
            podcast.lastBadHtml = error;
        }
    }

    @Override
    public final void onDownloadComplete(final TrackInfo2 trackInfo)
    {
        podcast.showTrackInfo(audioItem,
                              trackInfo);
    }
}
