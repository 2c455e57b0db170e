/*
 * Shows the track info dialog using only what the audio item itself provides: its title and
 * description, with artist, album, year and the shoutcast field set to blank. Unlike
 * TrackInfoLoadCallback, it refreshes the display before setting these fields, then replaces
 * dialog 3 with dialog 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class TrackInfoFallback
        implements Runnable
{
    final Podcast24706 podcast;
    final AudioItem item;

    TrackInfoFallback(Podcast24706 paramPodcast, AudioItem paramItem)
    {
        this.podcast = paramPodcast;
        this.item = paramItem;
    }

    @Override
    public final void run()
    {
        this.podcast.removeDialog(3);
        this.podcast.resetTrackInfoState();
        this.podcast.refreshTrackInfoDisplay();
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.updateTrackInfoFields();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
