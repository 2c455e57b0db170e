/*
 * Runnable that closes dialog 3 and opens track info dialog 2 for one AudioItem, using only its
 * title and description.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24849ShowTrackInfoTask implements Runnable
{
    final Podcast24849 podcast;
    final AudioItem item;

    Podcast24849ShowTrackInfoTask(final Podcast24849 podcast, final AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public void run()
    {
        podcast.removeDialog(3);
        podcast.setIcyMetadataInfo();
        // refreshTrackInfo runs here before the new field values are assigned, whereas the load
        // callback calls it after them.
        podcast.refreshTrackInfo();
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        // The track image is loaded only once every text field has its value.
        podcast.loadTrackImage();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);//track info dialog
    }
}
