/*
 * Download listener bound to one Podcast24770 and one AudioItem. Track info is forwarded together
 * with that item to Podcast24770.access$2600, and the error text for codes -3 and -1 is kept in
 * lastBadHtml.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24770$15
implements Downloader.DownloadListener2
{
    final Podcast24770 this$0;
    final AudioItem val$audiofile;

    // -----------------------------------------------
    //    inner class DownloadListener2 implementation
    // -----------------------------------------------

    @Override
    public final void onError(String s, int i)
    {
        // Every other code is ignored. A later -3 or -1 error overwrites the stored string.
        switch(i)
        {
        default:
            return;

        case -3:
        case -1:
            this$0.lastBadHtml = s;
            return;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        Podcast24770.access$2600(this$0, val$audiofile, trackinfo2);
    }

    Podcast24770$15(Podcast24770 podcast24770, AudioItem audioitem)
    {
        this$0 = podcast24770;
        val$audiofile = audioitem;
    }
}
