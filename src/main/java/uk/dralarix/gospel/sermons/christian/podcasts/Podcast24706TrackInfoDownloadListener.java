/*
 * Relays one AudioItem's track-info download back to its Podcast24706. Failure text for two error
 * codes is saved on the activity, and a completed TrackInfo2 is passed with the same item to
 * scheduleTrackInfo.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import uk.dralarix.gospel.sermons.christian.podcasts.TrackInfoFetcher.DownloadListener2;

final class Podcast24706TrackInfoDownloadListener implements DownloadListener2
{
    final Podcast24706 podcast;
    final AudioItem item;

    Podcast24706TrackInfoDownloadListener(Podcast24706 paramPodcast, AudioItem paramItem)
    {
        this.podcast = paramPodcast;
        this.item = paramItem;
    }

    @Override
    public final void onDownloadError(String paramString, int paramInt)
    {
        // Codes other than -3 and -1, for example -2, are ignored, so lastBadHtml keeps whatever
        // an earlier failure stored.
        if ((paramInt == -3) || (paramInt == -1))
        {
            this.podcast.lastBadHtml = paramString;
        }
    }

    @Override
    public final void onDownloadComplete(TrackInfo2 trackInfo2)
    {
        this.podcast.scheduleTrackInfo(this.item, trackInfo2);
    }
}
