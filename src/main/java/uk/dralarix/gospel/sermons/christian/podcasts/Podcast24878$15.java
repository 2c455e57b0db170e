/*
 * Listens for track-info downloads for the AudioItem in val$a, passing each received TrackInfo2
 * with that item to access$2600 on the owning Podcast24878.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24878$15
    implements TrackInfoDownloader.DownloadListener2
{

    final Podcast24878 this$0;
    final AudioItem val$a;

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep s in lastBadHtml; other codes are ignored.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        Podcast24878.access$2600(this$0, val$a, trackinfo2);
    }

    Podcast24878$15(Podcast24878 Podcast24878, AudioItem audioitem)
    {
        this$0 = Podcast24878;
        val$a = audioitem;
    }
}
