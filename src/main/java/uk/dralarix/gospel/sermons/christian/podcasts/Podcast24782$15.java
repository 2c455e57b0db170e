/*
 * Receives download callbacks for one audio item on behalf of Podcast24782: it keeps the HTML of
 * some errors on the activity and passes loaded track details, together with the item, to
 * showTrackInfo.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24782$15 implements Downloader.DownloadListener2
{

    @Override
    public final void onHtmlError(String errorHtml, int errorCode)
    {
        // Only codes -3 and -1 store the HTML; every other code is ignored.
        if(errorCode == -3 || errorCode == -1)
            activity.lastBadHtml = errorHtml;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 track2)
    {
        activity.showTrackInfo(item, track2);
    }

    final Podcast24782 activity;
    final AudioItem item;

    Podcast24782$15(Podcast24782 podcast, AudioItem audioitem)
    {
        activity = podcast;
        item = audioitem;
    }
}
