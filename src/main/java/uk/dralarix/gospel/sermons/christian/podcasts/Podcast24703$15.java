/*
 * Listener tied to one AudioItem of Podcast24703: it keeps the response text on the activity when
 * the code is -3 or -1 and hands each track-info result to showTrackInfo with that item.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24703$15
implements Downloader.DownloadListener2
{
    final Podcast24703 this$0;
    final AudioItem item;

    Podcast24703$15(Podcast24703 podcast24703, AudioItem audioitem)
    {
        this.this$0 = podcast24703;
        this.item = audioitem;
    }

    @Override
    public final void onResponse(String s, int i)
    {
        switch (i)
        {
        default:
            break;

        case -3: 
        case -1: 
            this.this$0.lastBadHtml = s;
            break;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        this.this$0.showTrackInfo(this.item, trackinfo2);
    }
}
