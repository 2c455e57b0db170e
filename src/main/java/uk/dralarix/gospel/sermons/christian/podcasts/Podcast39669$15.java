/*
 * Download listener tied to one Podcast39669 and one AudioItem. It records the path of certain
 * failed downloads in outer.lastBadHtml and forwards received track info, with the item, to
 * Podcast39669.access$2600.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39669$15 implements Downloader.DownloadListener2
{
    final Podcast39669 outer;
    final AudioItem item;

    @Override
    public final void onError(String path, int BadContent)
    {
        // Only codes -3 and -1 record the path; any other code leaves lastBadHtml unchanged.
        if (BadContent == -3 || BadContent == -1)
            outer.lastBadHtml = path;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo2 trackInfo2)
    {
        Podcast39669.access$2600(outer, item, trackInfo2);
    }

    Podcast39669$15(Podcast39669 Podcast39669, AudioItem audioitem)
    {
        outer = Podcast39669;
        item = audioitem;

    }
}
