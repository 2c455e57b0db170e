/*
 * Fills the activity's track-info fields for one AudioItem once TrackInfo loads, then swaps dialog
 * 3 for dialog 2; a null result blanks artist, album and year.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24811TrackInfoLoadListener implements TrackInfoCallback {
    final Podcast24811 podcast;
    final AudioItem item;

    Podcast24811TrackInfoLoadListener(Podcast24811 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo item) {
        podcast.removeDialog(3);
        podcast.cancelTrackInfoRequest();
        podcast.trackInfoTitle = this.item.title;
        if (item != null) {
            podcast.trackInfoArtist = item.artist;
            podcast.trackInfoAlbum = item.album;
            podcast.trackInfoYear = item.year;
        } else {
            podcast.trackInfoArtist = ""; //$NON-NLS-1$
            podcast.trackInfoAlbum = ""; //$NON-NLS-1$
            podcast.trackInfoYear = ""; //$NON-NLS-1$
        }
        podcast.trackInfoShoutcast = ""; //$NON-NLS-1$
        podcast.trackInfoDescription = this.item.description;
        podcast.updateTrackInfo();
        podcast.showingTrackInfo = true;
        // Runs after updateTrackInfo here, unlike ShowTrackInfoRunnable, which prepares the dialog
        // before filling fields.
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }
}
