/*
 * Fills the podcast screen's track-info fields from a fetched TrackInfo and then shows dialog 2.
 * It removes dialog 3 and clears the old state first, so no values from an earlier track remain. A
 * null result leaves artist, album and year empty, while title and description always come from
 * the item.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24907$16 implements TrackInfoCallback {
    final Podcast24907 podcast;
    final AudioItem item;

    Podcast24907$16(Podcast24907 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        this.podcast.clearTrackInfoState();
        this.podcast.trackInfoTitle = this.item.title;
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
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.updateTrackInfoViews();
        this.podcast.showingTrackInfo = true;
        this.podcast.prepareInfoDialog();
        this.podcast.showDialog(2);
    }
}
