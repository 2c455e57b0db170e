/*
 * Shows the track info dialog for one audio item without looked-up details: it removes dialog 3
 * and shows dialog 2 with only the item's title and description.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

final class Podcast24711$17 implements Runnable {
    final /* synthetic */ Podcast24711 podcast;
    final /* synthetic */ AudioItem item;

    Podcast24711$17(final Podcast24711 podcast, final AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        this.podcast.showParentScreen();
        this.podcast.updateLightPref();
        this.podcast.trackInfoTitle = item.title;
        // These fields are reset to empty strings so values left from an earlier track are not
        // shown.
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = item.description;
        this.podcast.regenerateTrackInfoDialog();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
