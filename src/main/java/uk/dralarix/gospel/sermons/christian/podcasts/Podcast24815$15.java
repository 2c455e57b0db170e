/*
 * Download listener for one AudioItem. For statuses -3 and -1 it keeps the raw HTML in the
 * activity's lastBadHtml field, and it passes any track info to Podcast24815.access$2600 together
 * with the item.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24815$15 implements TrackInfoDownloader.DownloadListener2
{
    final AudioItem item;
    final Podcast24815 activity;
    Podcast24815$15(Podcast24815 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onHtmlStatus(String html, int status)
    {
        // Any other status leaves lastBadHtml as it was.
        if (status == -3 || status == -1)
        {
            activity.lastBadHtml = html;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 ti)
    {
        Podcast24815.access$2600(activity, item, ti);
    }
}
