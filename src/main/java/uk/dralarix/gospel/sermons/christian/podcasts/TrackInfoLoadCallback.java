/*
 * Receives the result of a track info load and fills the track info fields of the Podcast24706
 * instance, taking title and description from the audio item and artist, album and year from the
 * loaded info. It then marks track info as showing, refreshes the display and replaces dialog 3
 * with dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class TrackInfoLoadCallback
        implements TrackInfoCallback
{
    final Podcast24706 podcast;
    final AudioItem item;

    TrackInfoLoadCallback(Podcast24706 paramPodcast, AudioItem paramItem)
    {
        this.podcast = paramPodcast;
        this.item = paramItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo paramTrackInfo)
    {
        this.podcast.removeDialog(3);
        this.podcast.resetTrackInfoState();
        this.podcast.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year blank, matching
        // TrackInfoFallback.
        if (paramTrackInfo != null)
        {
            this.podcast.trackInfoArtist = paramTrackInfo.artist;
            this.podcast.trackInfoAlbum = paramTrackInfo.album;
            this.podcast.trackInfoYear = paramTrackInfo.year;
        }
        else
        {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.updateTrackInfoFields();
        this.podcast.showingTrackInfo = true;
        this.podcast.refreshTrackInfoDisplay();
        this.podcast.showDialog(2);
    }
}
