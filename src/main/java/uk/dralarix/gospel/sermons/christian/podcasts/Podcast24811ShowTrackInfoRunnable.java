/*
 * Shows dialog 2 for one AudioItem from its title and description only, after closing dialog 3 and
 * calling cancelTrackInfoRequest.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24811ShowTrackInfoRunnable implements Runnable {
    final Podcast24811 podcast;
    final AudioItem item;

    Podcast24811ShowTrackInfoRunnable(Podcast24811 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.cancelTrackInfoRequest();
        // Prepared before the fields are filled, whereas the load listener prepares it after
        // updateTrackInfo.
        podcast.prepareTrackInfoDialog();
        podcast.trackInfoTitle = this.item.title;
        // Blanked so an earlier track's values do not show.
        podcast.trackInfoArtist = ""; //$NON-NLS-1$
        podcast.trackInfoAlbum = ""; //$NON-NLS-1$
        podcast.trackInfoYear = ""; //$NON-NLS-1$
        podcast.trackInfoShoutcast = ""; //$NON-NLS-1$
        podcast.trackInfoDescription = this.item.description;
        podcast.updateTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

}
