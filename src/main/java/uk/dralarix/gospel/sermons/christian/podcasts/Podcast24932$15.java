/*
 * Listener bound to one screen object and one audio item: a result is passed to showTrackInfo for
 * that item, and failures with the codes -3 or -1 store the returned text on the screen object.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24932$15 implements Downloader.DownloadListener2
{

    Podcast24932$15(Podcast24932 podcast, AudioItem audioitem)
    {
        this.podcast = podcast;
        item = audioitem;
    }

    @Override
    public final void onFailure(String s, int i)
    {
        // Any other failure code is ignored.
        if(i == -3 || i == -1)
            podcast.lastBadHtml = s;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2)
    {
        podcast.showTrackInfo(item, trackinfo2);
    }

    final Podcast24932 podcast;
    final AudioItem item;
}
