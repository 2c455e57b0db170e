/*
 * Receives the result of a Podcast39668 track info task for one item and opens the info dialog
 * with it. The screen's task and pending item are cleared first. Title and description always come
 * from the item, while artist, album and year come from the fetched info when there is one.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast39668TrackInfoCallback implements TrackInfoTask.Listener {
    final Podcast39668 podcast;
    final AudioItem item;
    Podcast39668TrackInfoCallback(final Podcast39668 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.podcast.removeDialog(3);
        this.podcast.trackInfoTask = null;
        this.podcast.pendingTrackInfoItem = null;
        this.podcast.trackInfoTitle = this.item.title;
        // Null track info leaves artist, album and comment empty rather than null. The dialog
        // still shows title and description.
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // The shoutcast field is emptied on both paths, so nothing from trackInfo reaches it here.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.trackInfoScrollY = 0;
        // The flag is set before showDialog opens dialog 2.
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
