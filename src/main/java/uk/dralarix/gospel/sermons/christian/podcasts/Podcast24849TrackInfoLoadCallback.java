/*
 * Callback that shows a loaded TrackInfo for one AudioItem in dialog 2, after closing dialog 3 and
 * calling setIcyMetadataInfo. Title and description come from the item, and artist, album and year
 * come from the result.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24849TrackInfoLoadCallback implements TrackInfoCallback
{
    final Podcast24849 podcast;
    final AudioItem item;

    Podcast24849TrackInfoLoadCallback(final Podcast24849 podcast, final AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo ti)
    {
        podcast.removeDialog(3);
        podcast.setIcyMetadataInfo();
        podcast.trackTitle = item.title;

        // With a null result the three tag fields become empty strings, and the dialog is still
        // shown.
        if(ti != null)
        {
            podcast.trackArtist = ti.artist;
            podcast.trackAlbum = ti.album;
            podcast.trackYear = ti.year;
        }
        else
        {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }

        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        podcast.loadTrackImage();
        podcast.showingTrackInfo = true;
        // Here refreshTrackInfo runs last, after every field and showingTrackInfo have been set.
        podcast.refreshTrackInfo();
        podcast.showDialog(2);//track info dialog
    }
}
