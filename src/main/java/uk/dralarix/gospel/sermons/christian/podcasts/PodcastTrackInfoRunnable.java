/*
 * Shows the track-info dialog for one audio item with only its title and description, blanking
 * artist, album, year and the shoutcast field. It prepares the dialog before filling the fields,
 * then refreshes the views, removes dialog 3 and shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class PodcastTrackInfoRunnable
        implements Runnable
{
    final Podcast24821 podcast;

    final AudioItem audioItem;

    PodcastTrackInfoRunnable(final Podcast24821 podcast,
                             final AudioItem audioItem)
    {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);

        podcast.resetTrackInfo();
        podcast.prepareTrackInfoDialog();

        podcast.trackTitle = audioItem.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = audioItem.description;

        podcast.refreshTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
