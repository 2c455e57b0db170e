/*
 * Receives download callbacks for one Podcast24802 screen and one AudioItem. For two result codes
 * it keeps the returned text on the screen, and it hands track details to the screen together with
 * the item.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24802$15
  implements Downloader.DownloadListener2 {

    Podcast24802$15(Podcast24802 pPodcast, AudioItem pItem)
    {
        podcast = pPodcast;
        item = pItem;
    }

    @Override
    public final void onResponse(String s, int i)
    {
        // Only these two result codes keep the returned text
        if(i == -3 || i == -1)
            podcast.lastBadHtml = s;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        // Passes the bound item along, so the screen knows which track the details belong to.
        Podcast24802.access$2600(podcast, item, trackInfo);
    }

    final Podcast24802 podcast;
    final AudioItem item;

}
