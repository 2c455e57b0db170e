package uk.dralarix.gospel.sermons.christian.podcasts;

/**
 * Handles the ready event for TrackInfo
 */

final class Podcast24925TrackInfoReadyCallback implements TrackInfoCallback
{

    final Podcast24925 podcast;
    final AudioItem item;

    Podcast24925TrackInfoReadyCallback(Podcast24925 activity,
                           AudioItem item) {
        this.podcast = activity;
        this.item = item;
   }

    /**
     * Fills in the track info shown to the user and shows the track info dialog
     *
     * @param trackInfo to use to construct the data shown to the user, may be null
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.podcast.removeDialog(3);
        this.podcast.clearTrackInfoLoading();

        // Even if TrackInfo is null we still display the item's title and description
        podcast.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        }
        else
        {
            // Blank values replace any artist, album and year left over from a previously shown
            // track, because these fields live on the podcast and are reused.
            podcast.trackInfoArtist ="";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        podcast.refreshTrackInfoViews();

        this.podcast.showingTrackInfo = true;
        this.podcast.showTrackInfoDialogState();

        this.podcast.showDialog(2);
    }
}
