/*
 * Callback that closes dialog 3, fills the podcast screen's track info fields from the item and
 * the returned info, and then shows dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39690$16 implements TrackInfoCallback
{
    final Podcast39690 podcast;
    final AudioItem item;
    
    Podcast39690$16(Podcast39690 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo trackInfo)
    {
        podcast.removeDialog(3);

        podcast.prepareTrackInfoDialog();
        podcast.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with the artist, album and year left blank while
        // the title and description come from the item.
        if (trackInfo != null)
        {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // The Shoutcast field is always blanked on this path.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = this.item.description;
        podcast.updateTrackInfoFields();
        podcast.showingTrackInfo = true;
        podcast.resetTrackInfoState();
        podcast.showDialog(2);
    }
}
