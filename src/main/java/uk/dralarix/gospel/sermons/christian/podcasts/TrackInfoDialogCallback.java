/*
 * Receives the result of a track-info lookup for one AudioItem, closes dialog 3, fills the
 * Podcast24838 screen's track-info fields, then refreshes the view and opens dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class TrackInfoDialogCallback implements TrackInfoCallback
{
    final Podcast24838 podcast;
    final AudioItem item;

    TrackInfoDialogCallback(Podcast24838 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        podcast.removeDialog(3);
        Podcast24838.resetTrackInfo(podcast);
        podcast.trackInfoTitle     = item.title;
        // Title and description always come from the item itself; a null result leaves artist,
        // album and year empty, and the Shoutcast field is always cleared.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear  = trackInfo.year;
        }
        else
        {
            podcast.trackInfoArtist    = "";
            podcast.trackInfoAlbum     = "";
            podcast.trackInfoYear      = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast24838.populateTrackInfo(podcast);
        podcast.showingTrackInfo = true;
        Podcast24838.refreshTrackInfoView(podcast);
        podcast.showDialog(2);
    }
}
