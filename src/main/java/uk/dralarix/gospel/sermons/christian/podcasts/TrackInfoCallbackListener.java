/*
 * Fills the podcast's track-info fields from a TrackInfo lookup result and the AudioItem, then
 * shows dialog 2 in place of dialog 3.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class TrackInfoCallbackListener
        implements TrackInfoCallback {

    final Podcast24713 podcast;
    final AudioItem item;

    TrackInfoCallbackListener(Podcast24713 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields change, and dialog 2 is shown only after they are
        // all set.
        this.podcast.removeDialog(3);
        Podcast24713.access$4300(this.podcast);
        this.podcast.trackInfoTitle = item.title;
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = item.description;
        Podcast24713.access$4000(this.podcast);
        this.podcast.showingTrackInfo = true;
        Podcast24713.access$4500(this.podcast);
        this.podcast.showDialog(2);
    }
}
