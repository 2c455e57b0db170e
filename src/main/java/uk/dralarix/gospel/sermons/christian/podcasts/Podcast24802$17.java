/*
 * Shows the same details dialog as when track info arrives, but with only the item's title and
 * description and every other detail blank.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24802$17
  implements Runnable {

    Podcast24802$17(Podcast24802 pPodcast, AudioItem audioItem)
    {
        podcast = pPodcast;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Podcast24802.access$4300(podcast);
        // Here access$4500 runs before the fields are filled and before showingTrackInfo is set,
        // the reverse of the order in Podcast24802$16.
        Podcast24802.access$4500(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast24802.access$4000(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final Podcast24802 podcast;
    final AudioItem item;
}
