/*
 * Fills the podcast's track info fields from one audio item and an optional TrackInfo, then
 * removes the dialog with id 3 and shows the dialog with id 2.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24711$16 implements TrackInfoCallback {
    final /* synthetic */ Podcast24711 podcast;
    final /* synthetic */ AudioItem item;

    Podcast24711$16(final Podcast24711 podcast, final AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        podcast.removeDialog(3);
        this.podcast.showParentScreen();
        this.podcast.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with artist, album and year set to empty
        // strings.
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // The shoutcast text is cleared in both cases, whether or not track info arrived.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = item.description;
        this.podcast.regenerateTrackInfoDialog();
        this.podcast.showingTrackInfo = true;
        this.podcast.updateLightPref();
        this.podcast.showDialog(2);
    }
}
